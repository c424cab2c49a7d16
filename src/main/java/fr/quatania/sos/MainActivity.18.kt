package fr.quatania.sos

import androidx.activity.ComponentActivity
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    companion object

    internal lateinit var store: SecureDeviceStore

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Restores the protection session on resume. The order matters: a locally pending safety
     * confirmation wins, then the server's active escort, then a server-side SOS confirmation, and
     * only then is local escort state cleared.
     */
    private fun resumeProtectionState() {
        if (!store.isActivated) return
        scope.launch {
            // A pending confirmation short-circuits everything: no network call is made and no
            // foreground service is restarted until the user confirms.
            val pendingSafetyType = store.pendingSafetyConfirmationType
            if (pendingSafetyType == "ESCORT") {
                setActiveEscortId(store.activeEscortId)
                setSessionStatus("Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9.")
                return@launch
            }
            if (pendingSafetyType == "SOS") {
                setSessionStatus("Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9.")
                return@launch
            }
            // runCatching also catches the NullPointerException from a missing base URL or token,
            // so that case takes the cached fallback below too.
            val escortResult = runCatching {
                SosApi(store.apiBaseUrl!!).fetchActiveEscort(store.mobileToken!!)
            }
            // A failed fetch does not prove the session ended, so cached values are shown and the
            // service restarted instead of clearing anything. Transport mode and risk fields are
            // not restored on this path.
            if (escortResult.isFailure) {
                if (store.activeEscortId != null) {
                    setActiveEscortId(store.activeEscortId)
                    setEscortDestinationType(store.escortDestinationType)
                    setEscortDestinationLabel(store.escortDestinationLabel)
                    setEscortDestinationAddress(store.escortDestinationAddress)
                    setEscortDestinationLat(store.escortDestinationLat)
                    setEscortDestinationLng(store.escortDestinationLng)
                    setEscortEstimatedArrivalAt(store.escortEstimatedArrivalAt)
                    setEscortSafetyDeadlineAt(store.escortSafetyDeadlineAt)
                    setEscortDistanceMeters(store.escortDistanceMeters)
                    setEscortSafetyMarginMinutes(store.escortSafetyMarginMinutes)
                    setEscortStartedAt(store.escortStartedAt)
                    startEscortForegroundServiceIfAllowed(store.activeEscortId!!)
                    setSessionStatus(
                        if (store.escortDestinationType == "VIGILANCE") "Vigilance en cours" else "Retour securise en cours"
                    )
                } else if (store.activeEventId != null) {
                    startSosForegroundServiceIfAllowed()
                    setSessionStatus("SOS en cours: GPS actif")
                }
                return@launch
            }
            // Success with null means the server has no active escort for this device.
            val activeEscort = escortResult.getOrNull()
            if (activeEscort != null) {
                store.activeEscortId = activeEscort.escortSessionId
                store.activeEventId = activeEscort.eventId
                store.escortDestinationType = activeEscort.destinationType
                store.escortDestinationLabel = activeEscort.destinationLabel
                store.escortDestinationAddress = activeEscort.destinationAddress
                store.escortDestinationLat = activeEscort.destinationLat
                store.escortDestinationLng = activeEscort.destinationLng
                store.escortEstimatedArrivalAt = activeEscort.estimatedArrivalAt
                store.escortSafetyDeadlineAt = activeEscort.safetyDeadlineAt
                store.escortDistanceMeters = activeEscort.distanceMeters
                store.escortSafetyMarginMinutes = activeEscort.safetyMarginMinutes
                store.escortTransportMode = activeEscort.transportMode
                store.escortRiskScore = activeEscort.riskScore
                store.escortRiskLevel = activeEscort.riskLevel
                // If startedAt does not parse, the previous stored start is kept when positive; a
                // stored 0 falls back to the current time.
                store.escortStartedAt = runCatching {
                    Instant.parse(activeEscort.startedAt).toEpochMilli()
                }.getOrDefault(store.escortStartedAt.takeIf { it > 0L } ?: System.currentTimeMillis())
                setActiveEscortId(activeEscort.escortSessionId)
                setEscortDestinationType(activeEscort.destinationType)
                setEscortDestinationLabel(activeEscort.destinationLabel)
                setEscortDestinationAddress(activeEscort.destinationAddress)
                setEscortDestinationLat(activeEscort.destinationLat)
                setEscortDestinationLng(activeEscort.destinationLng)
                setEscortEstimatedArrivalAt(activeEscort.estimatedArrivalAt)
                setEscortSafetyDeadlineAt(activeEscort.safetyDeadlineAt)
                setEscortDistanceMeters(activeEscort.distanceMeters)
                setEscortSafetyMarginMinutes(activeEscort.safetyMarginMinutes)
                setEscortTransportMode(activeEscort.transportMode)
                setEscortRiskScore(activeEscort.riskScore)
                setEscortRiskLevel(activeEscort.riskLevel)
                setEscortCheckInRequired(
                    MobileInteractionBus.resolveEscortCheckIn(
                        activeEscort.escortSessionId,
                        activeEscort.checkInRequired,
                        activeEscort.checkInRequestedAt,
                        activeEscort.checkInRespondedAt
                    )
                )
                setEscortStartedAt(store.escortStartedAt)
                setEscortCompletionSummary(null)
                // Persisting "ESCORT" makes later resumes take the early-return branch above; the
                // escort service is not started while confirmation is pending.
                if (activeEscort.centerClosedPendingSafety) {
                    store.pendingSafetyConfirmationType = "ESCORT"
                    setSessionStatus("Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9.")
                } else {
                    setSessionStatus(
                        if (activeEscort.destinationType == "VIGILANCE") "Vigilance en cours" else "Retour securise en cours"
                    )
                    startEscortForegroundServiceIfAllowed(activeEscort.escortSessionId)
                }
                return@launch
            }
            // A failed fetch here is treated the same as "nothing pending".
            val pendingSafety = runCatching {
                SosApi(store.apiBaseUrl!!).fetchPendingSafetyConfirmation(store.mobileToken!!)
            }.getOrNull()
            if (pendingSafety?.eventType == "SOS") {
                store.activeEventId = pendingSafety.eventId
                store.pendingSafetyConfirmationType = "SOS"
                setSessionStatus("Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9.")
                return@launch
            }
            // The server reported no active escort, so the stale local escort is dropped and the
            // UI reset to its defaults.
            if (store.activeEscortId != null) {
                clearActiveEscortState(store)
                // The event id goes with the escort, so the SOS restart below only applies when no
                // escort had been stored.
                store.activeEventId = null
                setActiveEscortId(null)
                setEscortDestinationType(null)
                setEscortTransportMode("AUTO_UNKNOWN")
                setEscortRiskScore(0)
                setEscortRiskLevel("NORMAL")
                setEscortCheckInRequired(false)
                setEscortDestinationLabel(null)
                setEscortDestinationAddress(null)
                setEscortDestinationLat(null)
                setEscortDestinationLng(null)
                setEscortEstimatedArrivalAt(null)
                setEscortSafetyDeadlineAt(null)
                setEscortDistanceMeters(0)
                setEscortSafetyMarginMinutes(0)
                setEscortStartedAt(0L)
            }
            // A remaining event id means an SOS without an escort is still in progress.
            if (store.activeEventId != null) {
                startSosForegroundServiceIfAllowed()
                setSessionStatus("SOS en cours: GPS actif")
            }
        }
    }
}
