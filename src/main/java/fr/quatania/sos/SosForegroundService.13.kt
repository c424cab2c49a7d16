package fr.quatania.sos

import android.app.NotificationManager
import android.app.Service
import android.hardware.SensorEventListener
import android.os.SystemClock
import android.util.Log
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    companion object

    internal var checkInNotificationShown = false
    internal var checkInResponseInProgress = false
    private var consecutiveEscortHeartbeatFailures = 0
    private var consecutiveEscortHeartbeatSuccesses = 0
    private var escortHeartbeatJob: Job? = null
    private var firstFailedEscortHeartbeatAt = 0L
    private var lastSuccessfulEscortHeartbeatAt = 0L
    private var localCommunicationLost = false
    internal lateinit var store: SecureDeviceStore
    private var timeoutLiveStarted = false
    private var timeoutWarningSent = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun sendEscortHeartbeat(escortSessionId: String) {
        // Arrival already recorded locally: sync it instead of sending a heartbeat
        if (store.mobileSiaEscortArrivedLocallyFor == escortSessionId) { syncLocalEscortArrival(escortSessionId); return }
        // Only one heartbeat may be in flight at a time; a call made while one is running is
        // dropped rather than queued.
        if (escortHeartbeatJob?.isActive == true) return
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // A failed battery read sends null; a failed network read sends "INCONNU".
        val battery = runCatching { batteryLevel() }.getOrNull()
        val network = runCatching { networkType() }.getOrDefault("INCONNU")
        val loc = criticalLocation.latestEscortFix()
        val gpsReliability = loc?.reliability() ?: GpsReliability.LOST
        // When there is no fix, reliability is LOST, so GPS is reported as inactive.
        val gpsActive = gpsReliability != GpsReliability.LOST
        escortHeartbeatJob = scope.launch {
            try {
                runCatching {
                    SosApi(base).sendEscortHeartbeat(escortSessionId, buildTerminalTelemetry(), loc?.latitude, loc?.longitude, loc?.accuracy, gpsActive, loc?.speed, gpsReliability.name, battery, network, currentLocalHour(), token, null)
                }.onSuccess {
                    handleEscortHeartbeatSuccess(it)
                }.onFailure {
                    handleEscortHeartbeatFailure(escortSessionId)
                }
            } finally {
                // Cleared in finally so the next call can send even after a failure or
                // cancellation.
                escortHeartbeatJob = null
            }
        }
    }

    internal fun handleEscortHeartbeatSuccess(result: EscortHeartbeatResult) {
        val currentEscortSessionId = result.escortSessionId
        // A reply for a different session than the active one is ignored; a reply with no session
        // id is still applied.
        if (currentEscortSessionId != null && currentEscortSessionId != store.activeEscortId) {
            return
        }

        lastSuccessfulEscortHeartbeatAt = SystemClock.elapsedRealtime()
        firstFailedEscortHeartbeatAt = 0L
        consecutiveEscortHeartbeatFailures = 0
        consecutiveEscortHeartbeatSuccesses += 1
        // Read before any state handling, because the heartbeat state handler may exit the
        // fallback.
        val wasFallbackActive = store.mobileSiaEscortFallbackActiveFor != null
        applyEscortRisk(result, "heartbeat")
        if (result.events.contains("ADMIN_PURGED") || result.events.contains("CENTER_CLOSED_PENDING_SAFETY")) {
            handleCenterClosedPendingSafety("ESCORT")
            return
        }
        handleEscortHeartbeatState(result, wasFallbackActive)
    }

    internal fun applyEscortRisk(result: EscortHeartbeatResult, source: String) {
        val escortId = store.activeEscortId ?: return
        val checkInRequired = MobileInteractionBus.resolveEscortCheckIn(escortId, result.checkInRequired, result.checkInRequestedAt, result.checkInRespondedAt)
        store.escortTransportMode = result.transportMode
        store.escortRiskScore = result.riskScore
        store.escortRiskLevel = result.riskLevel
        MobileInteractionBus.publishEscortRisk(EscortRiskUpdate(result.transportMode, result.riskScore, result.riskLevel, checkInRequired))
        if (checkInRequired && !checkInNotificationShown && !checkInResponseInProgress) {
            Log.i("SosSafeCheck", "SafeCheck displayed via $source")
            showCheckInNotification()
        } else if (!checkInRequired && checkInNotificationShown) {
            checkInNotificationShown = false
            getSystemService(NotificationManager::class.java).cancel(8405)
        }
    }

    private fun handleEscortHeartbeatState(result: EscortHeartbeatResult, wasFallbackActive: Boolean) {
        // Recovery needs at least two consecutive successes, so a single good heartbeat after a
        // loss does not end the fallback.
        if ((localCommunicationLost || wasFallbackActive || result.events.contains("ESCORT_NETWORK_RESTORED")) && consecutiveEscortHeartbeatSuccesses >= 2) {
            localCommunicationLost = false; exitEscortSiaFallback("Connexion cloud retablie")
            updateNotification("Connexion retablie - retour securise actif")
            if (!wasFallbackActive) MobileInteractionBus.publishEscortConnectivity(false)
        }
        val remaining = result.remainingSeconds
        // Warns once when 1 to 30 seconds remain; zero or negative values never trigger it.
        if (!timeoutWarningSent && remaining in 1..30) {
            timeoutWarningSent = true
            store.escortTimeoutWarningSentFor = store.activeEscortId
            // The pattern is a 0 ms delay, then three 250 ms pulses with 180 ms gaps, for 1110 ms
            // in total.
            vibrate(longArrayOf(0, 250, 180, 250, 180, 250))
            updateNotification("SOS automatique imminent")
        }
        // The flag is set even when there is no event id, so later heartbeats do not retry
        // starting the live.
        if (!timeoutLiveStarted && result.events.contains("ESCORT_TIMEOUT")) {
            timeoutLiveStarted = true
            store.escortTimeoutLiveStartedFor = store.activeEscortId
            val eventId = store.activeEventId
            if (!eventId.isNullOrBlank()) {
                updateNotification("SOS automatique - live audio/video actif")
                // A failure to write history must not stop the live and the siren from starting.
                runCatching {
                    appendAppHistory(store, "SOS", "SOS automatique d\u00e9clench\u00e9", "D\u00e9lai d\u2019escorte expir\u00e9.", HistorySessionRef.sos(eventId, HistorySessionStage.SENT))
                }
                MobileInteractionBus.publishEscortTimeout(eventId)
                startLive(eventId)
                startSosDeterrenceAudio(eventId, SosSirenSource.ESCORT_TIMEOUT)
            }
        }
        if (result.sessionStatus == "CLOSED") {
            val escortId = store.activeEscortId
            // Record the completion only once per session
            if (store.escortCompletionSummaryJson.isBlank()) {
                val summary = buildEscortCompletionSummary(store)
                store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
                val successTitle = if (summary.destinationType == "VIGILANCE") "Vigilance terminee" else "Escorte terminee"
                val successMessage = escortCompletionMessage(destinationType = summary.destinationType)
                appendAppHistory(store, "ESCORT_COMPLETED_OK", successTitle, successMessage, escortId?.let { HistorySessionRef.escort(it, summary.destinationType, HistorySessionStage.FINISHED, summary.destinationLabel) }); EscortCompletionNotifier.notify(this, successMessage, successTitle)
                MobileInteractionBus.publishEscortCompleted(summary)
            }
            // Read after the block so that a summary stored by an earlier heartbeat is also used.
            val endedVigilance = store.escortCompletionSummaryJson.takeIf { it.isNotBlank() }?.contains("\"destination_type\":\"VIGILANCE\"") == true
            clearActiveEscortState(store); store.activeEventId = null; stopEscortPolling(); stopLive(); MobileInteractionBus.clearEscortRisk()
            // With no Bluetooth button address the service stops; otherwise it keeps running to
            // watch the button.
            if (store.bluButtonAddress.isNullOrBlank()) { updateNotification(if (endedVigilance) "Vigilance terminee" else "Retour securise termine"); stopSelf() }
            else { updateNotification(if (endedVigilance) "Vigilance terminee - bouton Bluetooth surveille" else "Retour securise termine - bouton Bluetooth surveille"); startBluetoothMonitoring() }
        }
    }

    private fun respondToEscortCheckIn(needsHelp: Boolean) {
        // Stops a double tap from sending two responses.
        if (checkInResponseInProgress) return
        val escortId = store.activeEscortId ?: return
        val api = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        checkInResponseInProgress = true
        // Cleared together with the in-progress flag so that applyEscortRisk does not show the
        // check-in again while the reply is being sent.
        checkInNotificationShown = false
        getSystemService(NotificationManager::class.java).cancel(8405)
        updateNotification(if (needsHelp) "Transmission de la demande d'aide..." else "Transmission de votre confirmation...")
        scope.launch {
            sendEscortCheckInResponse(api, token, escortId, needsHelp, this@SosForegroundService)
        }
    }
}
