/*
 * Posts a new status and comment for one event and returns the parsed JSON reply; the timestamp
 * comes from CenterClock.nowMillis(baseUrl) as an ISO-8601 UTC string, and the request runs on the
 * IO dispatcher.
 */
package fr.quatania.sos.network

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.sendStatusUpdate(status: String, comment: String, eventId: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        call(
            "/api/mobile/events/$eventId/status",
            JSONObject().put("status", status).put("comment", comment).put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString()).toString().toRequestBody(json),
            token,
        )
    }
