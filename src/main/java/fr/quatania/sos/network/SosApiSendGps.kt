/*
 * Posts a single GPS fix for an event to the server on the IO dispatcher and returns the event id
 * and status from the reply.
 */
package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.time.Instant

internal suspend fun SosApi.sendGps(eventId: String, latitude: Double, longitude: Double, accuracy: Float?, speed: Float?, gpsReliability: String, battery: Int?, token: String): GpsUpdateResult = withContext(Dispatchers.IO) {
        // A null accuracy, speed or battery is dropped from the body, since JSONObject.put removes
        // a key given null.
        val requestBody = JSONObject()
            .put("lat", latitude)
            .put("lng", longitude)
            .put("accuracy", accuracy)
            .put("speed", speed)
            .put("gps_reliability", gpsReliability)
            .put("battery", battery)
            .put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString())
            .toString()
            .toRequestBody(json)
        val result = call("/api/mobile/events/$eventId/gps", requestBody, token)
        // status defaults to "ok" when absent, but a missing event_id makes getString throw.
        GpsUpdateResult(eventId = result.getString("event_id"), status = result.optString("status", "ok"))
    }
