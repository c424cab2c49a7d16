package fr.quatania.sos

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal lateinit var store: SecureDeviceStore
    internal val snackbarHostState = SnackbarHostState()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var helpRequestJob: Job? = null
    private var helpStatusJob: Job? = null
    private var lastLiveStartEventId: String? = null
    private var lastLiveStartAttemptAt: Long = 0L
    private var pendingLiveStart: PendingLiveStart? = null

    companion object

    internal fun confirmHelpCancellation(code: String): Boolean {
        val securityCode = store.escortSecurityCode
        val duressCode = store.escortDuressCode
        // The duress branch is checked first, so a code equal to both the duress and the security
        // code counts as duress.
        return when (code) {
            // The duress code is accepted like a cancellation but silently reports DURESS instead of cancelling.
            duressCode -> {
                val eventId = store.helpRequestEventId
                // Without a stored event ID nothing is reported, but the duress code is still
                // accepted as a cancellation.
                if (!eventId.isNullOrBlank()) {
                    scope.launch {
                        // Failures here, including a missing API base URL or token, are swallowed
                        // so the person entering the code sees nothing unusual.
                        runCatching {
                            SosApi(requireNotNull(store.apiBaseUrl)).sendStatusUpdate(
                                requireNotNull(store.mobileToken),
                                eventId,
                                "DURESS",
                                "Code contrainte saisi lors d'une tentative d'annulation"
                            )
                        }
                    }
                }
                // This returns true without calling cancelHelpRequest, so the help flow keeps
                // running.
                true
            }

            securityCode -> {
                cancelHelpRequest()
                true
            }

            else -> false
        }
    }

    internal fun persistHelpFlow() {
        store.helpFlowState = helpFlowState
        store.helpFlowStartedAt = helpFlowStartedAt
    }

    /**
     * Resets both the in-memory state and the values persistHelpFlow stored, so a restored state
     * cannot bring back a cleared flow.
     */
    private fun clearHelpFlow() {
        helpRequestJob?.cancel()
        helpRequestJob = null
        helpStatusJob?.cancel()
        helpStatusJob = null
        helpFlowState = HelpFlowState.NORMAL
        helpFlowStartedAt = 0L
        isHelpConnectionRetrying = false
        pendingLiveStart = null
        lastLiveStartEventId = null
        lastLiveStartAttemptAt = 0L
        store.helpFlowState = HelpFlowState.NORMAL
        store.helpFlowStartedAt = 0L
        store.helpRequestEventId = null
        store.helpHistorySessionId = null
    }

    internal fun triggerSos() {
        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application d'abord") }
            return
        }
        isSosRequestInProgress = true
        sessionStatus = "Envoi immediat du SOS..."
        // The fix is read once, before launching, and shared by the main send and the fallback;
        // with no fix, coordinates are null and reliability is LOST.
        val initialFix = criticalLocation.peekRecentFix()
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracyMeters = initialFix?.accuracy,
                    gpsReliability = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    batteryPercent = batteryLevel()
                )
                sessionStatus = "SOS envoye: ${result.eventId}"
                historyEntries = readAppHistory(store)
                startSosForegroundServiceIfAllowed(result.eventId, disguiseAlertPresentation = true, source = SosSirenSource.SCREEN)
                snackbarHostState.showSnackbar("SOS confirme. Le centre est prevenu.", duration = SnackbarDuration.Long)
            } catch (exception: Exception) {
                sessionStatus = "SOS impossible: ${exception.message}"
                recordHistory("ERROR", "Echec de l'envoi SOS", exception.message.orEmpty())
                snackbarHostState.showSnackbar("Echec de l'envoi SOS principal: ${exception.message}")
                // A failing fallback is swallowed so the earlier error stays the one shown.
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec envoi SOS principal: ${exception.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
            } finally {
                // Runs on success and on failure, so the in-progress flag is always cleared.
                isSosRequestInProgress = false
            }
        }
    }

}
