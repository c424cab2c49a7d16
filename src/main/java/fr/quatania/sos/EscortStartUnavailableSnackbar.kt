/*
 * Shows a snackbar, in French, saying the GPS position is unavailable.
 */
package fr.quatania.sos

suspend fun MainActivity.showEscortStartUnavailableSnackbar() {
    snackbarHostState.showSnackbar("Position GPS indisponible")
}
