/*
 * Sends an SOS event with device state and an optional position, then reads a SosResult from the
 * reply. An absent position is sent as explicit JSON nulls.
 */
package fr.quatania.sos.network

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.triggerSos(deviceId: String, accuracy: Float?, gpsReliability: String, battery: Int?, source: String?, latitude: Double?, longitude: Double?, token: String): SosResult = withContext(Dispatchers.IO) {
    val body = JSONObject().put("device_id", deviceId).put("event_type", "SOS").put("accuracy", accuracy).put("gps_reliability", gpsReliability).put("battery", battery).put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
    // The source key is added only when source is neither null nor blank, so a value of "" omits
    // the key.
    if (!source.isNullOrBlank()) body.put("source", source)
    // JSONObject.NULL keeps latitude and longitude in the body even when they are unknown. A plain
    // null would remove the key.
    body.put("latitude", latitude ?: JSONObject.NULL)
    body.put("longitude", longitude ?: JSONObject.NULL)
    val response = call("/api/mobile/sos", body.toString().toRequestBody(json), token)
    // getString throws JSONException if any of the three keys is missing from the reply.
    SosResult(response.getString("event_id"), response.getString("dashboard_url"), response.getString("status"))
}
