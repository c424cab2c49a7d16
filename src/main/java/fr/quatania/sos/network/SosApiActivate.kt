/*
 * Exchanges an activation code and phone name for a device id and token from the server.
 */
package fr.quatania.sos.network

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.activate(
    activationCode: String,
    phoneName: String,
): ActivationResult {
    val body = JSONObject()
        .put("activation_code", activationCode)
        .put("phone_name", phoneName)
        .put("platform", "android")
        .put("app_version", "0.8.17-beta")
        .toString()
        .toRequestBody(json)
    val response = call("/api/mobile/activate", body)
    // getString throws on a missing key, so a reply lacking either value fails the activation.
    return ActivationResult(response.getString("device_id"), response.getString("token"))
}
