/*
 * Shows a SIA fallback update's message as a long snackbar with no action or dismiss button,
 * waiting behind any snackbar already visible.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showSiaFallbackSnackbar(update: SiaFallbackUpdate) {
    snackbarHostState.showSnackbar(
        message = update.message,
        actionLabel = null,
        withDismissAction = false,
        duration = SnackbarDuration.Long,
    )
}
