package fr.quatania.sos

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Excerpt of MainActivity: this part holds the escort check-in response, the safety
// confirmation flows (safe, safe under duress), and the live-stream start and stop logic.
// It uses these members declared in other parts of the class:
//   internal fun setSessionStatus(s: String)
//   internal fun setGpsStatus(s: String?)
//   private fun setEscortTransportMode(s: String)
//   private fun setEscortRiskScore(i: Int)
//   private fun setEscortRiskLevel(s: String)
//   private fun setEscortCheckInRequired(z: Boolean)
//   private fun setEscortCompletionSummary(summary: EscortCompletionSummary?)
//   internal fun completeEscort(code: String): Boolean
//   internal fun hasMediaPermissions(): Boolean
//   fun startSosForegroundServiceIfAllowed(eventId: String, panic: Boolean, sirenSource: SosSirenSource?, forceRestart: Boolean)
//   internal fun stopSosForegroundService()
//   internal fun recordHistory(type: String, title: String, detail: String, session: HistorySessionRef?)
//   private fun ensurePermissions()
class MainActivity : ComponentActivity() {

    internal lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val snackbarHostState = SnackbarHostState()

    internal val handler = Handler(Looper.getMainLooper())
    private var lastLiveStartEventId: String? = null
    private var lastLiveStartAttemptAt: Long = 0L
    private var pendingLiveStart: PendingLiveStart? = null
    
    companion object {
        private const val LIVE_START_THROTTLE_MS = 8000L
    }

    internal fun respondToEscortCheckIn(needsHelp: Boolean) {
        val escortId = store.activeEscortId ?: return
        // Hidden before the request so the prompt cannot be answered twice. On failure it is shown
        // again so the user can retry.
        setEscortCheckInRequired(false)
        scope.launch {
            val result = runCatching {
                // A missing URL or token throws here and ends up in onFailure as a snackbar.
                val api = SosApi(store.apiBaseUrl!!)
                api.respondEscortCheckIn(needsHelp, escortId, store.mobileToken!!)
            }
            result.onSuccess { response ->
                store.escortTransportMode = response.transportMode
                store.escortRiskScore = response.riskScore
                store.escortRiskLevel = response.riskLevel
                setEscortTransportMode(response.transportMode)
                setEscortRiskScore(response.riskScore)
                setEscortRiskLevel(response.riskLevel)
                // Uses the value from MobileInteractionBus, which combines the backend flag with
                // the request and response times.
                setEscortCheckInRequired(
                    MobileInteractionBus.resolveEscortCheckIn(
                        escortId = escortId,
                        backendRequired = response.checkInRequired,
                        requestedAt = response.checkInRequestedAt,
                        respondedAt = response.checkInRespondedAt
                    )
                )
                if (needsHelp) {
                    store.activeEventId?.let { startLiveStream(it, SosSirenSource.SAFE_CHECK) }
                    setSessionStatus("Demande d'aide transmise")
                } else {
                    setSessionStatus("Retour securise actif")
                }
            }
            result.onFailure { e ->
                setEscortCheckInRequired(true)
                snackbarHostState.showSnackbar("Réponse impossible: ${e.message}")
            }
        }
    }

    internal fun dismissEscortCompletion() {
        store.escortCompletionSummaryJson = ""
        setEscortCompletionSummary(null)
        MobileInteractionBus.clearEscortCompleted()
        setSessionStatus("Prêt pour une nouvelle escorte")
    }

    internal fun confirmSafetyCode(code: String): Boolean {
        // If both codes are equal, both flags are true and the duress path is taken when no escort
        // is active.
        val isSafeCode = code == store.escortSecurityCode
        val isDuressCode = code == store.escortDuressCode
        if (!isSafeCode && !isDuressCode) return false

        // With an active escort, either code goes to completeEscort and its result is returned.
        // Without one, this returns true even when markAsSafe returns early for lack of an event.
        return if (store.activeEscortId != null) {
            completeEscort(code)
        } else {
            if (isDuressCode) {
                markAsSafeUnderDuress()
            } else {
                markAsSafe()
            }
            true
        }
    }

    private fun markAsSafe() {
        val eventId = store.activeEventId ?: return
        scope.launch {
            try {
                val api = SosApi(store.apiBaseUrl!!)
                api.sendStatusUpdate(
                    token = store.mobileToken!!,
                    eventId = eventId,
                    status = "SAFE",
                    comment = "L'utilisateur a indique etre en securite."
                )
                // Cleared only after the server accepts SAFE. On failure the event stays active
                // for another try.
                store.activeEventId = null
                store.pendingSafetyConfirmationType = null
                setSessionStatus("Securite confirmee")
                recordHistory("SAFE", "Sécurité confirmée", "Le centre a été informé.", HistorySessionRef.sos(eventId, HistorySessionStage.FINISHED))
                setGpsStatus(null)
                snackbarHostState.showSnackbar("Centre informe: vous etes en securite.")
                // Drops every pending callback on this handler, not just ones for this event.
                handler.removeCallbacksAndMessages(null)
                stopLiveStream() // Arrêt de la surveillance
                stopSosForegroundService()
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Erreur signal de securite: ${e.message}")
            }
        }
    }

    /**
     * The duress path tells the server DURESS but shows the user the same confirmation as the safe
     * path. The event stays active and the live stream is started again, not stopped.
     */
    private fun markAsSafeUnderDuress() {
        val eventId = store.activeEventId ?: return
        scope.launch {
            try {
                val api = SosApi(store.apiBaseUrl!!)
                api.sendStatusUpdate(
                    token = store.mobileToken!!,
                    eventId = eventId,
                    status = "DURESS",
                    comment = "Confirmation de securite sous contrainte"
                )
                store.pendingSafetyConfirmationType = null
                setSessionStatus("Securite confirmee")
                recordHistory("SAFE", "Sécurité confirmée", "Confirmation transmise au centre.", HistorySessionRef.sos(eventId, HistorySessionStage.FINISHED))
                snackbarHostState.showSnackbar("Centre informe: vous etes en securite.")
                startLiveStream(eventId)
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Confirmation impossible: ${e.message}")
            }
        }
    }

    private fun startLiveStream(
        eventId: String,
        sirenSource: SosSirenSource? = null,
        forceRestart: Boolean = false,
    ) {
        if (!hasMediaPermissions()) {
            // Only the latest blocked request is kept, and forceRestart is not stored with it.
            pendingLiveStart = PendingLiveStart(eventId, sirenSource)
            ensurePermissions()
            setSessionStatus("Permissions camera et micro requises pour le live")
            return
        }
        pendingLiveStart = null
        // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch the
        // window.
        val now = SystemClock.elapsedRealtime()
        // A repeat start for the same event within 8000 ms is dropped. For example, a start at
        // 10000 ms and a retry at 15000 ms (5000 < 8000) is ignored, but a retry at 18000 ms goes
        // through. A different eventId or forceRestart always goes through.
        val alreadyStartedRecently =
            !forceRestart &&
                lastLiveStartEventId == eventId &&
                now - lastLiveStartAttemptAt < LIVE_START_THROTTLE_MS
        if (alreadyStartedRecently) return
        // Recorded before the service call, so even a start that later fails holds off retries for
        // the whole window.
        lastLiveStartEventId = eventId
        lastLiveStartAttemptAt = now
        setSessionStatus("Demarrage live WebRTC en service...")
        startSosForegroundServiceIfAllowed(
            eventId = eventId,
            sirenSource = sirenSource,
            forceRestart = forceRestart,
        )
    }

    internal fun stopLiveStream() {
        // Any exception from startService is swallowed, so stopping is best effort.
        runCatching {
            startService(Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.STOP_LIVE"
            })
        }
    }

}
