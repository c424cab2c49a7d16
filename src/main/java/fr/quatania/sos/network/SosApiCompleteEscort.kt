/*
 * Closes an escort session by posting the duress flag, comment and a timestamp, then maps the
 * reply to a heartbeat result.
 */
package fr.quatania.sos.network

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.completeEscort(
    duress: Boolean,
    comment: String,
    escortSessionId: String,
    token: String,
): EscortHeartbeatResult {
    // The timestamp is CenterClock's milliseconds for baseUrl, written by Instant.toString as
    // ISO-8601 UTC text.
    val body = JSONObject()
        .put("duress", duress)
        .put("comment", comment)
        .put(
            "timestamp",
            Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString(),
        ).toString()
        .toRequestBody(json)
    val response = call("/api/mobile/escort/$escortSessionId/complete", body, token)
    // The escort object is required and getJSONObject throws without it. Missing fields fall back
    // to defaults: session status CLOSED, top-level status SAFE_RETURN and silent_panic false.
    val escort = response.getJSONObject("escort")
    return EscortHeartbeatResult(
        status = response.optString("status", "SAFE_RETURN"),
        sessionStatus = escort.optString("status", "CLOSED"),
        silentPanic = response.optBoolean("silent_panic", false),
    )
}
