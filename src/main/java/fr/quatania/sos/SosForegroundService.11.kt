package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import android.os.SystemClock
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {

    companion object

    private var consecutiveEscortHeartbeatFailures = 0
    private var escortFallbackSiaJob: Job? = null
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    internal lateinit var store: SecureDeviceStore
    private var timeoutLiveStarted = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun monitorEscortSiaFallback(escortSessionId: String) {
        if (store.activeEscortId != escortSessionId) return
        if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) {
            syncLocalEscortArrival(escortSessionId)
            return
        }

        val config = MobileSiaConfig.fromJson(store.mobileSiaConfigJson) ?: return
        if (!config.enabled) return

        // The direct SIA relay only starts after two failed cloud heartbeats and the configured delay.
        val now = SystemClock.elapsedRealtime()
        val fallbackActive = store.mobileSiaEscortFallbackActiveFor == escortSessionId
        val cloudSilent = consecutiveEscortHeartbeatFailures >= 2
        // Once fallback is active for this session, the failure count and delay checks are
        // skipped.
        if (!fallbackActive && !cloudSilent) return

        // Delay counts from the first failed heartbeat, or from the last success if no failure was
        // recorded. With the first failure at 10000 ms and now at 40000 ms, 30000 ms have passed,
        // so a 60000 ms fallbackDelayMs still waits.
        val sinceFailure = now - (firstFailedEscortHeartbeatAt.takeIf { it > 0L } ?: lastSuccessfulEscortHeartbeatAt)
        if (!fallbackActive && sinceFailure < config.fallbackDelayMs) return

        val silenceMs = now - lastSuccessfulEscortHeartbeatAt
        enterEscortSiaFallback(escortSessionId, silenceMs)
        // A local arrival found here stops any further relay traffic for this tick.
        if (detectLocalEscortArrival(escortSessionId)) return

        // Only one relay job runs at a time; ticks that arrive while it is still sending are
        // dropped.
        if (escortFallbackSiaJob?.isActive == true) return
        val nowWall = System.currentTimeMillis()
        // The stored session id makes the timeout go out only once per escort.
        val sendTimeout = isEscortDeadlineExceeded(nowWall) &&
            store.mobileSiaEscortTimeoutSentFor != escortSessionId
        // Entering fallback resets the last heartbeat to 0, so the first relay heartbeat goes out
        // at once.
        val sendHeartbeat = nowWall - store.mobileSiaEscortLastHeartbeatAt >=
            config.escortHeartbeatIntervalMs
        if (!sendTimeout && !sendHeartbeat) return

        escortFallbackSiaJob = scope.launch {
            var location = criticalLocation.latestEscortFix()
                ?: criticalLocation.peekRecentFix()
                ?: criticalLocation.loadRecentLastKnown()
            val eventId = store.activeEventId

            if (sendTimeout) {
                sendEscortSiaEvent(
                    eventId,
                    "SAFE_ESCORT_TIMEOUT",
                    "Heure maximale escorte depassee en mode secours",
                ) { sequence ->
                    escortTimeoutSiaSend(config, location, sequence)
                }
                store.mobileSiaEscortTimeoutSentFor = escortSessionId
                timeoutLiveStarted = true
                store.escortTimeoutLiveStartedFor = escortSessionId
                updateNotification("Retard escorte secours transmis au centre")
            }

            // Arrival is checked again here, so a heartbeat is skipped if arrival was recorded
            // after the job was scheduled.
            if (sendHeartbeat &&
                store.mobileSiaEscortArrivedLocallyFor != escortSessionId
            ) {
                sendEscortSiaEvent(
                    eventId,
                    "ESCORT_HEARTBEAT",
                    "Test cyclique escorte secours",
                ) { sequence ->
                    escortHeartbeatSiaSend(config, location, sequence)
                }
                store.mobileSiaEscortLastHeartbeatAt = System.currentTimeMillis()
            }
        }
    }

    private fun enterEscortSiaFallback(escortSessionId: String, silenceMs: Long) {
        // Repeated calls leave the history, notification and bus untouched after the first entry
        // for a session.
        if (store.mobileSiaEscortFallbackActiveFor == escortSessionId) return
        store.mobileSiaEscortFallbackActiveFor = escortSessionId
        store.mobileSiaEscortLastHeartbeatAt = 0L
        store.mobileSiaEscortArrivalCandidateAt = 0L
        appendAppHistory(
            store,
            "ESCORT_SECOURS",
            "Escorte secours active",
            "Cloud/dashboard indisponible depuis ${silenceMs / 1000}s.",
        )
        updateNotification("ESCORTE SECOURS - supervision SIA mobile")
        MobileInteractionBus.publishEscortConnectivity(
            true,
            "Mode dégradé escorte : centre SafeReturn injoignable, relais direct SIA DC-09 actif.",
        )
    }

    private fun exitEscortSiaFallback(reason: String) {
        // Does nothing when no fallback is active.
        val escortSessionId = store.mobileSiaEscortFallbackActiveFor ?: return
        store.mobileSiaEscortFallbackActiveFor = null
        store.mobileSiaEscortLastHeartbeatAt = 0L
        store.mobileSiaEscortArrivalCandidateAt = 0L
        appendAppHistory(
            store,
            "ESCORT_SECOURS",
            "Sortie escorte secours",
            "$reason - $escortSessionId",
        )
        MobileInteractionBus.publishEscortConnectivity(
            false,
            "Centre SafeReturn rétabli. Fin du relais direct SIA DC-09.",
        )
    }
}
