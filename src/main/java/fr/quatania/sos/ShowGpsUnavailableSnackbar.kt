/*
 * Shows a fixed snackbar message telling the user no GPS position is available.
 */
package fr.quatania.sos

/** Position GPS indisponible. */
suspend fun MainActivity.showGpsUnavailableSnackbar() {
    snackbarHostState.showSnackbar("Position GPS indisponible")
}
