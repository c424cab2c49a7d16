package fr.quatania.sos

import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val snackbarHostState = SnackbarHostState()

    fun completeEscort(code: String): Boolean {
        if (escortCompletionInProgress) return false
        val escortId = store.activeEscortId ?: return false
        val safetyPinOk = code == store.escortSecurityCode
        val duressPinOk = code == store.escortDuressCode
        // If the entered code matches both PINs, the duress path wins, because only duressPinOk
        // decides isDuress.
        val isDuress = duressPinOk
        if (!safetyPinOk && !duressPinOk) {
            scope.launch { snackbarHostState.showSnackbar("Code de securite incorrect") }
            return false
        }
        // The flag is set before launching, so a second call during the network round trip returns
        // false. The finally block always resets it.
        escortCompletionInProgress = true
        val historyRef = HistorySessionRef.escort(
            escortId,
            store.escortDestinationType,
            HistorySessionStage.FINISHED,
            store.escortDestinationLabel
        )
        val normalCompletionTitle = if (historyRef.kind == HistorySessionKind.VIGILANCE) {
            "Validation de la vigilance en cours..."
        } else {
            "Validation de l'arrivee en cours..."
        }
        setSessionStatus(normalCompletionTitle)
        scope.launch {
            try {
                val completionStartedAt = SystemClock.elapsedRealtime()
                // The final position is sent before the completion call, and both steps are timed
                // separately in the log.
                sendFinalEscortLocation(escortId)
                val gpsCompletedAt = SystemClock.elapsedRealtime()
                Log.i("EscortCompletion", "Final GPS duration_ms=${gpsCompletedAt - completionStartedAt}")
                val baseUrl = store.apiBaseUrl!!
                val api = SosApi(baseUrl)
                val result = api.completeEscort(
                    isDuress,
                    when {
                        isDuress -> "Retour confirme"
                        historyRef.kind == HistorySessionKind.VIGILANCE -> "Je suis en securite - fin vigilance"
                        else -> "Je suis arrive"
                    },
                    escortId,
                    store.mobileToken!!,
                )
                Log.i(
                    "EscortCompletion",
                    "Server confirmation duration_ms=${SystemClock.elapsedRealtime() - gpsCompletedAt}"
                )
                // On the duress path the user sees the same "Arrivee confirmee" status and
                // snackbar as a normal arrival. activeEventId and the foreground service are left
                // in place so the live stream can start.
                if (result.silentPanic) {
                    // Silent panic: the user sees a normal arrival while the live stream starts.
                    clearActiveEscortState(store)
                    activeEscortId = null
                    escortDestinationType = null
                    setSessionStatus("Arrivee confirmee")
                    recordHistory("SAFE", "Arrivée confirmée", "Confirmation transmise au centre.", historyRef)
                    startLiveStream(store.activeEventId!!)
                    snackbarHostState.showSnackbar("Arrivee confirmee")
                } else {
                    // The summary is built before clearActiveEscortState, since it is read from
                    // the store that the clear step resets.
                    val summary = buildEscortCompletionSummary(store)
                    store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
                    escortCompletionSummary = summary
                    clearActiveEscortState(store)
                    activeEscortId = null
                    escortDestinationType = null
                    escortDestinationLabel = null
                    escortDestinationAddress = null
                    escortDestinationLat = null
                    escortDestinationLng = null
                    escortEstimatedArrivalAt = null
                    escortSafetyDeadlineAt = null
                    escortDistanceMeters = 0
                    escortSafetyMarginMinutes = 0
                    escortStartedAt = 0L
                    store.activeEventId = null
                    val completionTitle = when {
                        summary.destinationType == "VIGILANCE" -> "Vigilance terminee"
                        else -> "Escorte terminée"
                    }
                    setSessionStatus(completionTitle)
                    val completionMessage = escortCompletionMessage(destinationType = summary.destinationType)
                    recordHistory("ESCORT_COMPLETED_OK", completionTitle, completionMessage, historyRef)
                    EscortCompletionNotifier.notify(this@MainActivity, completionMessage, completionTitle)
                    stopLiveStream()
                    stopEscortForegroundService()
                    snackbarHostState.showSnackbar(completionTitle)
                }
            } catch (error: Exception) {
                // Any failure, including a missing base URL or token hitting !!, lands here. The
                // escort state is not cleared, so the same code can be entered again.
                setSessionStatus("Retour securise actif")
                snackbarHostState.showSnackbar("Confirmation impossible: ${error.message}")
            } finally {
                escortCompletionInProgress = false
            }
        }
        // true only means the code was accepted and completion started; the server result arrives
        // later in the coroutine.
        return true
    }

    companion object
}
