/*
 * Shows a snackbar with the message of a failed activation.
 */
package fr.quatania.sos

suspend fun MainActivity.startEscortSnackbarError(error: Exception) {
    snackbarHostState.showSnackbar("Activation impossible: ${error.message}")
}
