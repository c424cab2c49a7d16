/*
 * Answers an escort check-in with whether help is needed, then turns the reply's escort object and
 * event list into a heartbeat result.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SosApi.respondEscortCheckIn(
    needsHelp: Boolean,
    escortSessionId: String,
    token: String,
): EscortHeartbeatResult {
    val body = JSONObject()
        .put("needs_help", needsHelp)
        .put(
            "timestamp",
            Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString(),
        ).toString()
        .toRequestBody(json)
    val response = call("/api/mobile/escort/$escortSessionId/check-in", body, token)
    // getJSONObject throws if escort is absent, so the reply must carry it.
    val escort = response.getJSONObject("escort")
    // A missing events array becomes an empty list, and status defaults to "ok" when absent.
    val events = response.optJSONArray("events") ?: JSONArray()
    return escort.toEscortHeartbeatResult(
        events = (0 until events.length()).map { events.getString(it) },
        status = response.optString("status", "ok"),
    )
}
