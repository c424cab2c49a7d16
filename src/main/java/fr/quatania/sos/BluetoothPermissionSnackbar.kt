/*
 * Asks for the nearby-devices and location permissions in a long snackbar whose action opens the
 * app's settings.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult

internal suspend fun showBluetoothPermissionSnackbar(activity: MainActivity) {
    val result = activity.snackbarHostState.showSnackbar(
        message = "Autorisez Appareils a proximite et la localisation pour scanner le bouton.",
        actionLabel = "REGLAGES",
        duration = SnackbarDuration.Long
    )
    // Only a tap on the action opens settings. A timeout or swipe returns Dismissed and does
    // nothing.
    if (result == SnackbarResult.ActionPerformed) {
        activity.openAppSettings()
    }
}
