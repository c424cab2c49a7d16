/*
 * Sends terminal telemetry in a loop, with a shorter interval while an event or escort is active.
 * It keeps running while only a button address is set. The loop clears terminalTelemetryJob and
 * stops once none of the three is present.
 */
package fr.quatania.sos

import fr.quatania.sos.SosForegroundService.Companion.TERMINAL_IDLE_TELEMETRY_INTERVAL_MS
import fr.quatania.sos.SosForegroundService.Companion.TERMINAL_TELEMETRY_INTERVAL_MS
import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

internal suspend fun SosForegroundService.runTerminalTelemetry(apiBaseUrl: String, token: String) {
    val api = SosApi(apiBaseUrl)
    while (coroutineContext.isActive) {
        // The check runs on every pass, so the loop ends by itself once the event, the escort and
        // the button address are all gone.
        if (store.activeEventId == null && store.activeEscortId == null && store.bluButtonAddress.isNullOrBlank()) {
            terminalTelemetryJob = null
            return
        }
        // A failed send is ignored, and the next attempt comes after the usual delay.
        runCatching {
            api.sendTerminalTelemetry(token, buildTerminalTelemetry())
        }
        // Report more often while an event or escort is active
        val intervalMs = when {
            store.activeEventId != null -> TERMINAL_TELEMETRY_INTERVAL_MS
            store.activeEscortId != null -> TERMINAL_TELEMETRY_INTERVAL_MS
            else -> TERMINAL_IDLE_TELEMETRY_INTERVAL_MS
        }
        delay(intervalMs)
    }
    // This line is reached only when the loop condition finds the coroutine inactive. A
    // cancellation thrown from delay skips it.
    terminalTelemetryJob = null
}
