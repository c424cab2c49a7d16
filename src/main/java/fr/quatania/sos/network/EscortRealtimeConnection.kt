/*
 * Keeps a WebSocket open for one event's escort session and forwards matching server messages to
 * callbacks. Listener callbacks never touch state directly; they post work through the injected
 * scheduler, so state changes and callbacks run wherever that scheduler runs. When a socket fails
 * or closes, it is dropped and a retry is scheduled with backoff plus jitter. Once close has been
 * called, nothing is reopened.
 */
package fr.quatania.sos.network

import kotlin.random.Random
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class EscortRealtimeConnection(
    private val url: String,
    private val eventId: String,
    private val escortSessionId: String,
    private val schedule: (Runnable, Long) -> Unit,
    private val cancelScheduled: (Runnable) -> Unit,
    private val onConnected: () -> Unit,
    private val onUpdate: (EscortHeartbeatResult) -> Unit,
    private val openSocket: (Request, WebSocketListener) -> WebSocket = { request, listener ->
        client.newWebSocket(request, listener)
    },
    private val jitterMillis: () -> Long = { Random.nextLong(250L, 1000L) },
) {
    private var socket: WebSocket? = null
    private var closed = false
    private var retryAttempt = 0
    // A single Runnable instance, so cancelScheduled can find and remove the pending retry.
    private val retry = Runnable { connect() }

    fun connect() {
        // Does nothing while a socket exists or after close, so repeated calls never open a second
        // socket.
        if (closed || socket != null) return
        // A socket is being opened now, so any pending retry is dropped.
        cancelScheduled(retry)
        socket = openSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not valid JSON is discarded silently.
                    val message = runCatching { JSONObject(text) }.getOrNull() ?: return
                    dispatch {
                        // Ignore messages from a socket that has since been replaced or closed
                        if (closed || socket !== webSocket) return@dispatch
                        when (message.optString("type")) {
                            "connected" -> {
                                if (message.optString("event_id") != eventId) return@dispatch
                                // A confirmed connection restarts the backoff at attempt 0.
                                retryAttempt = 0
                                onConnected()
                            }
                            "escort_update" -> {
                                if (message.optString("event_id") != eventId) return@dispatch
                                val escort = message.optJSONObject("escort") ?: return@dispatch
                                // Updates for another escort session on the same event are
                                // ignored.
                                if (escort.optString("escort_session_id") != escortSessionId) return@dispatch
                                onUpdate(escort.toEscortHeartbeatResult())
                            }
                        }
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Echoing the close completes the handshake; the resulting onClosed then
                    // triggers a reconnect.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    reconnect(webSocket)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                    reconnect(webSocket)
            }
        )
    }

    private fun reconnect(failed: WebSocket) {
        dispatch {
            // Stale callbacks are ignored. Because socket is cleared on the first pass, a failure
            // followed by a close for the same socket schedules only one retry.
            if (closed || socket !== failed) return@dispatch
            socket = null
            failed.cancel()
            // For example, attempt 3 waits 8000 ms plus 250–999 ms of jitter, and attempts 4 and
            // later wait 15000 ms plus jitter.
            schedule(retry, retryDelayMillis(retryAttempt++) + jitterMillis())
        }
    }

    // Runs the action through the scheduler with zero delay, handing work off the socket's
    // callback thread.
    private fun dispatch(action: () -> Unit) = schedule(Runnable { action() }, 0L)

    fun close() {
        // Set first so that queued dispatches and retries see the flag and stop.
        closed = true
        cancelScheduled(retry)
        socket?.cancel()
        socket = null
    }

    companion object {
        /**
         * Created on first use and shared by every instance, but only through the default
         * openSocket.
         */
        private val client: OkHttpClient by lazy { OkHttpClient() }

        // Exponential backoff: 1 s doubled per attempt (up to 4 doublings), capped at 15 s
        internal fun retryDelayMillis(attempt: Int): Long =
            (1_000L shl attempt.coerceIn(0, 4)).coerceAtMost(15_000L)
    }
}

/**
 * silentPanic is always false here, and each missing field falls back to the same default as the
 * data class.
 */
fun JSONObject.toEscortHeartbeatResult(
    events: List<String> = emptyList(),
    status: String = "ok",
): EscortHeartbeatResult = EscortHeartbeatResult(
    status = status,
    sessionStatus = optString("status", "ACTIVE"),
    remainingSeconds = optInt("remaining_seconds", 0),
    silentPanic = false,
    events = events,
    transportMode = optString("transport_mode", "AUTO_UNKNOWN"),
    riskScore = optInt("risk_score", 0),
    riskLevel = optString("risk_level", "NORMAL"),
    checkInRequired = optBoolean("check_in_required", false),
    checkInRequestedAt = nullableString("check_in_requested_at"),
    checkInRespondedAt = nullableString("check_in_responded_at"),
    escortSessionId = nullableString("escort_session_id"),
)

private fun JSONObject.nullableString(key: String): String? {
    // org.json reports both a missing key and an explicit JSON null as isNull, so both yield null.
    if (isNull(key)) return null
    val value = optString(key)
    // An empty or whitespace-only value is also treated as absent.
    return value.ifBlank { null }
}
