/*
 * Compresses the bitmap to JPEG at quality 88 off the main thread, uploads those bytes through
 * SosApi, then writes the same bytes to the local profile photo file. A snackbar reports success
 * or the error message.
 */
package fr.quatania.sos

import android.graphics.Bitmap
import fr.quatania.sos.network.SosApi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.saveAndUploadProfilePhoto(apiBaseUrl: String, token: String, bitmap: Bitmap) {
    runCatching {
        val bytes = withContext(Dispatchers.IO) {
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)
                stream.toByteArray()
            }
        }
        SosApi(apiBaseUrl).uploadProfilePhoto(token, bytes)
        // The local file is written only after the upload returns without throwing, so a failed
        // upload leaves the previous local photo untouched and does not bump the version.
        withContext(Dispatchers.IO) {
            profilePhotoFile().writeBytes(bytes)
        }
    }.onSuccess {
        profilePhotoVersion += 1
        snackbarHostState.showSnackbar("Photo de profil mise a jour")
    }.onFailure {
        snackbarHostState.showSnackbar("Photo non synchronisee : ${it.message}")
    }
}
