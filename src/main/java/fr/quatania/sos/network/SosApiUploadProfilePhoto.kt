package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds its own multipart request instead of using call, because the body is a form file part.
 * The part is always named profile.jpg, whatever mediaType says.
 */
internal suspend fun SosApi.uploadProfilePhoto(content: ByteArray, mediaType: String, token: String) = withContext(Dispatchers.IO) {
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("photo", "profile.jpg", content.toRequestBody(mediaType.toMediaType()))
        .build()
    val request = Request.Builder()
        .url("${baseUrl.trimEnd('/')}/api/mobile/profile/photo")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    // use closes the response. Any non-2xx code throws IllegalStateException carrying that code,
    // and success returns Unit.
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IllegalStateException("Photo refusee (${response.code})")
    }
}
