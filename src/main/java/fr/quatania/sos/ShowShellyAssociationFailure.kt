/*
 * Shows a long snackbar with the given error text, or a fixed French fallback message when the
 * text is null.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun MainActivity.showShellyAssociationFailure(errorMessage: CharSequence?) {
    snackbarHostState.showSnackbar(
        errorMessage?.toString() ?: "Association Android compagnon impossible pour le Shelly.",
        duration = SnackbarDuration.Long,
    )
}
