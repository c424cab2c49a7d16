/*
 * Reports a mobile SIA send attempt for an event and returns the server's raw JSON reply.
 */
package fr.quatania.sos.network

import fr.quatania.sos.sia.MobileSiaSendResult

import java.time.Instant

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.logMobileSiaAttempt(
    result: MobileSiaSendResult,
    kind: String,
    reason: String,
    eventId: String,
    token: String,
): JSONObject {
    // put changes and returns the same object, so these three keys replace any same-named keys
    // from toJson.
    val body = result.toJson()
        .put("kind", kind)
        .put("reason", reason)
        .put(
            "timestamp",
            Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString(),
        )
    return call(
        "/api/mobile/events/$eventId/mobile-sia",
        body.toString().toRequestBody(json),
        token,
    )
}
