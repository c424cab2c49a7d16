/*
 * Shows a Safee case scan message in a long snackbar and suspends until it is dismissed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun showSafeeCaseScanSnackbar(activity: MainActivity, message: String) {
    activity.snackbarHostState.showSnackbar(
        message = message,
        duration = SnackbarDuration.Long
    )
}
