/*
 * Shows a BluButtonUpdate's message in MainActivity's snackbar host for the long duration,
 * suspending while it is displayed.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showBluButtonUpdateSnackbar(update: BluButtonUpdate) {
    snackbarHostState.showSnackbar(
        message = update.message,
        duration = SnackbarDuration.Long,
    )
}
