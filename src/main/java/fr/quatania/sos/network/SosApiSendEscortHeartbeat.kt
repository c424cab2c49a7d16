/*
 * Posts a periodic heartbeat for an escort session, carrying position, GPS quality, battery,
 * network state and local hour. It converts the reply's escort object, event strings and status
 * into an EscortHeartbeatResult.
 */
package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

internal suspend fun SosApi.sendEscortHeartbeat(escortSessionId: String, terminal: JSONObject?, latitude: Double?, longitude: Double?, accuracy: Float?, gpsValid: Boolean, speed: Float?, gpsReliability: String, battery: Int?, networkType: String, localHour: Int, token: String, timeoutMillis: Long?): EscortHeartbeatResult = withContext(Dispatchers.IO) {
        // network_available is false only when the upper-cased network type is AUCUN, NONE or
        // OFFLINE, so "offline" gives false and "WIFI" gives true. A null accuracy, speed or
        // battery is left out, because JSONObject.put removes a key given null.
        val jsonBody = JSONObject()
            .put("accuracy", accuracy)
            .put("speed", speed)
            .put("gps_reliability", gpsReliability)
            .put("battery", battery)
            .put("network_type", networkType)
            .put("local_hour", localHour)
            .put("network_available", networkType.uppercase() !in setOf("AUCUN", "NONE", "OFFLINE"))
            .put("gps_valid", gpsValid)
            .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
        if (terminal != null) jsonBody.put("terminal", terminal)
        // Unlike the optional fields above, lat and lng are always present and are sent as an
        // explicit JSON null when unknown.
        jsonBody.put("lat", latitude ?: JSONObject.NULL).put("lng", longitude ?: JSONObject.NULL)
        val requestBody = jsonBody.toString().toRequestBody(json)
        val result = call("/api/mobile/escort/$escortSessionId/heartbeat", requestBody, token, timeoutMillis = timeoutMillis)
        val escort = result.getJSONObject("escort")
        // Missing events become an empty list, and a missing status defaults to "ok".
        val events = result.optJSONArray("events") ?: JSONArray()
        escort.toEscortHeartbeatResult((0 until events.length()).map { events.getString(it) }, result.optString("status", "ok"))
    }
