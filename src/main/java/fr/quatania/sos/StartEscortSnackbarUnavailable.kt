/*
 * Shows a snackbar saying that no GPS position is available.
 */
package fr.quatania.sos

suspend fun MainActivity.startEscortSnackbarUnavailable() {
    snackbarHostState.showSnackbar("Position GPS indisponible")
}
