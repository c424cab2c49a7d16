/*
 * Asks the server to delete the profile photo and, on success, deletes the local file and
 * increments the photo version. Either outcome is reported in a snackbar.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.removeProfilePhoto(
    apiBaseUrl: String,
    token: String,
) {
    // runCatching turns any exception from the request into the failure branch, whose message goes
    // into the snackbar text.
    runCatching { SosApi(apiBaseUrl).deleteProfilePhoto(token) }
        .onSuccess {
            // Deleting the file is blocking I/O, so it runs on the IO dispatcher; its boolean
            // result is ignored.
            withContext(Dispatchers.IO) { profilePhotoFile().delete() }
            profilePhotoVersion++
            snackbarHostState.showSnackbar("Photo de profil supprimee")
        }
        .onFailure { snackbarHostState.showSnackbar("Suppression impossible : ${it.message}") }
}
