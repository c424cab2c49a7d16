package fr.quatania.sos

/** Erreur lors de la récupération de la position GPS. */
suspend fun MainActivity.showGpsErrorSnackbar(e: Exception) {
    // A null message is rendered as the text "null".
    snackbarHostState.showSnackbar("Erreur GPS: ${e.message}")
}
