package fr.quatania.sos

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.core.app.ActivityCompat
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object

    internal lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val snackbarHostState = SnackbarHostState()
    private var helpRequestJob: Job? = null
    private var helpStatusJob: Job? = null
    internal fun requestHelp() {
        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application avant de demander de l'aide") }
            return
        }
        // Blocks a second request while one is in progress. The state changes before any async
        // work starts, so repeated taps stop here.
        if (helpFlowState != HelpFlowState.NORMAL) return

        helpFlowState = HelpFlowState.REQUEST_SENT
        // This start time drives the 15-second retry threshold used by polling and by
        // updateHelpFlowState.
        helpFlowStartedAt = System.currentTimeMillis()
        setHelpConnectionRetrying(false)
        persistHelpFlow()
        // This local id groups the history entries. Later entries fall back to the server event id
        // only if it is missing.
        val helpSessionId = java.util.UUID.randomUUID().toString()
        store.helpHistorySessionId = helpSessionId
        recordHistory(
            "HELP",
            "Demande d’aide lancée",
            "Connexion au centre en cours.",
            HistorySessionRef.sos(helpSessionId, HistorySessionStage.STARTED),
        )
        fun sendHelp(latitude: Double?, longitude: Double?, accuracyMeters: Float?) {
            // Keeps only one send in flight if this path runs again.
            helpRequestJob?.cancel()
            helpRequestJob = scope.launch {
                sendHelpRequest(latitude, longitude, accuracyMeters)
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // lastLocation can deliver null. The request is still sent, just without coordinates.
            fusedLocation.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                }
                sendHelp(location?.latitude, location?.longitude, location?.accuracy)
            }.addOnFailureListener {
                // A location failure never blocks the help request. It goes out without a
                // position.
                sendHelp(null, null, null)
            }
        } else {
            sendHelp(null, null, null)
        }
    }private fun resumeHelpFlow() {
        val savedEventId = store.helpRequestEventId
        helpFlowState = store.helpFlowState
        helpFlowStartedAt = store.helpFlowStartedAt
        if (helpFlowState == HelpFlowState.NORMAL) return

        // A saved active state without an event id has nothing to poll, so it is reset.
        if (savedEventId.isNullOrBlank()) {
            clearHelpFlow()
            return
        }

        // Cancelled first because startHelpStatusPolling returns early while a poller is still
        // active.
        helpStatusJob?.cancel()
        helpStatusJob = null
        startHelpStatusPolling(savedEventId)
        if (helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE) {
            startLiveStream(savedEventId)
        }
    }

    internal fun startHelpStatusPolling(eventId: String) {
        if (helpStatusJob?.isActive == true) return
        // Polls the server every 3 seconds while this request is still the active one.
        helpStatusJob = scope.launch {
            // The loop ends once the event id changes or the flow returns to NORMAL, for example
            // after a cancel.
            while (store.helpRequestEventId == eventId && helpFlowState != HelpFlowState.NORMAL) {
                // A missing base URL or token throws inside runCatching. It counts as a failed
                // poll, and the loop keeps going.
                val status = runCatching {
                    SosApi(requireNotNull(store.apiBaseUrl)).fetchHelpRequestStatus(requireNotNull(store.mobileToken), eventId)
                }
                status.onSuccess { currentStatus ->
                    setHelpConnectionRetrying(false)
                    val nextState = helpFlowStateForServerStatus(currentStatus.status)
                    updateHelpFlowState(nextState, eventId)
                    if (nextState == HelpFlowState.CENTER_CONNECTED || nextState == HelpFlowState.ASSISTANCE_ACTIVE) {
                        startLiveStream(eventId)
                    }
                }
                // Failures in the first 15 seconds stay silent. If the flow started at t=0, a
                // failure at t=15s or later sets the retrying flag.
                if (status.isFailure && System.currentTimeMillis() - helpFlowStartedAt >= 15_000L) {
                    setHelpConnectionRetrying(true)
                }
                delay(3000)
            }
        }
    }

    private fun updateHelpFlowState(nextState: HelpFlowState, eventId: String) {
        // An unchanged state records no history. It only raises the retrying flag if the request
        // is still unanswered after 15 seconds.
        if (nextState == helpFlowState) {
            if (nextState == HelpFlowState.REQUEST_SENT && System.currentTimeMillis() - helpFlowStartedAt >= 15_000L) {
                setHelpConnectionRetrying(true)
            }
            return
        }
        helpFlowState = nextState
        when (nextState) {
            HelpFlowState.CENTER_CONNECTED -> {
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "HELP",
                    "Centre connecté",
                    "Un opérateur analyse votre situation.",
                    HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.UPDATE),
                )
                persistHelpFlow()
                startLiveStream(eventId)
            }
            HelpFlowState.ASSISTANCE_ACTIVE -> {
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "SOS",
                    "Assistance active",
                    "Le centre Veloria prend en charge la demande.",
                    HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.UPDATE),
                )
                persistHelpFlow()
                startLiveStream(eventId)
            }
            HelpFlowState.NORMAL -> {
                clearHelpFlow()
                stopLiveStream()
            }
            HelpFlowState.REQUEST_SENT -> persistHelpFlow()
            else -> {}
        }
    }

    private fun cancelHelpRequest() {
        val eventId = store.helpRequestEventId
        // With no server event id there is nothing to cancel remotely, so only local state is
        // cleared.
        if (eventId.isNullOrBlank()) {
            val sessionId = store.helpHistorySessionId
            recordHistory("HELP", "Demande d’aide annulée", session = sessionId?.let { HistorySessionRef.sos(it, HistorySessionStage.CANCELLED) })
            clearHelpFlow()
            return
        }
        scope.launch {
            try {
                SosApi(requireNotNull(store.apiBaseUrl)).cancelHelpRequest(requireNotNull(store.mobileToken), eventId)
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "HELP",
                    "Demande d’aide annulée",
                    session = HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.CANCELLED),
                )
                clearHelpFlow()
                stopLiveStream()
            } catch (error: Exception) {
                // On failure the flow stays active and polling continues.
                snackbarHostState.showSnackbar("Annulation impossible: ${error.message}")
            }
        }
    }
}
