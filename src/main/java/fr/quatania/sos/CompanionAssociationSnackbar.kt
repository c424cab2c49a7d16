/*
 * Tells the user, in a long snackbar with no action, that deep-sleep authorization was cancelled.
 */
package fr.quatania.sos

import androidx.compose.material3.SnackbarDuration

internal suspend fun showCompanionAssociationSnackbar(activity: MainActivity) {
    activity.snackbarHostState.showSnackbar(
        message = "Autorisation veille profonde annulee. Le bouton reste actif ecran allume/verrouille.",
        duration = SnackbarDuration.Long
    )
}
