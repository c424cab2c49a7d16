/*
 * Raises a help request for this device with position, accuracy, battery and a timestamp, and
 * returns the created event's id, dashboard URL and status.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.requestHelp(
    deviceId: String,
    accuracy: Float?,
    battery: Int?,
    latitude: Double?,
    longitude: Double?,
    token: String,
): SosResult {
    // When accuracy or battery is null, JSONObject.put removes the key, so those fields are left
    // out of the body.
    val body = JSONObject()
        .put("device_id", deviceId)
        .put("event_type", "HELP_REQUEST")
        .put("accuracy", accuracy)
        .put("battery", battery)
        .put(
            "timestamp",
            Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString(),
        ).apply {
            // Unknown coordinates are sent as explicit JSON null rather than omitted.
            put("latitude", latitude ?: JSONObject.NULL)
            put("longitude", longitude ?: JSONObject.NULL)
        }
        .toString()
        .toRequestBody(json)
    val response = call("/api/mobile/help", body, token)
    return SosResult(
        eventId = response.getString("event_id"),
        dashboardUrl = response.getString("dashboard_url"),
        status = response.getString("status"),
    )
}
