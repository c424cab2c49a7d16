/*
 * Shows an escort timeout update's message as a long snackbar with no action or dismiss button.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showEscortTimeoutSnackbar(update: EscortTimeoutUpdate) {
    // Without this, showSnackbar would suspend until the visible snackbar ends; dismissing it lets
    // this message appear at once.
    snackbarHostState.currentSnackbarData?.dismiss()
    snackbarHostState.showSnackbar(
        message = update.message,
        actionLabel = null,
        withDismissAction = false,
        duration = SnackbarDuration.Long,
    )
}
