/*
 * Shows a snackbar, in French, with the exception message from a failed activation.
 */
package fr.quatania.sos

suspend fun MainActivity.showEscortStartErrorSnackbar(error: Exception) {
    snackbarHostState.showSnackbar("Activation impossible: ${error.message}")
}
