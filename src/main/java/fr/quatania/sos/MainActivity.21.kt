package fr.quatania.sos

import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  lateinit var store: SecureDeviceStore
  /**
   * SupervisorJob keeps one failed child from cancelling the scope and its other launches; Main
   * keeps UI state writes on the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  private val snackbarHostState = SnackbarHostState()

  fun startEscort(draft: EscortDraft) {

    if (!store.isActivated) {
      scope.launch { snackbarHostState.showSnackbar("Activez l'application d'abord") }
      return
    }
    // Returns before any stage is set, so the user can relaunch once permissions are granted.
    if (!hasMediaPermissions()) {
      ensurePermissions()
      setSessionStatus("Camera et micro requis pour le SOS automatique")
      scope.launch {
        snackbarHostState.showSnackbar(
          "Autorisez la camera et le micro, puis relancez l'escorte.",
          duration = SnackbarDuration.Long,
        )
      }
      return
    }
    // Guards against a second tap while a start is still in flight; finally resets the stage, so
    // any outcome, success or failure, allows a new attempt.
    if (escortStartStage != null) return
    // An escort already recorded in the store blocks a new one, even with no start running here.
    if (store.activeEscortId != null) return

    escortStartStage = EscortStartStage.LOCATING
    setSessionStatus("Activation du retour securise...")
    scope.launch {
      try {
        // elapsedRealtime is monotonic, so the logged durations ignore wall-clock changes.
        val startedAtMs = SystemClock.elapsedRealtime()
        // Use the quick start fix when there is one, otherwise wait for a high-accuracy fix.
        val offlineFix = criticalLocation.findEscortStartFix()
        val fix = offlineFix ?: criticalLocation.collectHighAccuracyFix(forEscortStart = true)
        Log.i(
          "EscortStart",
          "GPS duration_ms=${SystemClock.elapsedRealtime() - startedAtMs} cached=${offlineFix != null} available=${fix != null}",
        )
        if (fix == null) {
          setSessionStatus("Activation impossible: position GPS indisponible")
          // Launched separately because showSnackbar suspends until dismissal; this lets the outer
          // coroutine return now and clear the stage without waiting on the message.
          scope.launch { snackbarHostState.showSnackbar("Position GPS indisponible") }
          return@launch
        }
        // The stage moves past LOCATING only once a fix exists; a null fix ends the attempt above.
        escortStartStage = EscortStartStage.CONFIRMING
        val serverStartedAtMs = SystemClock.elapsedRealtime()
        val started = ProtectionWorkflow(store).startEscort(
          destinationType = draft.destinationType,
          destinationLabel = draft.destinationLabel,
          destinationAddress = draft.destinationAddress,
          destinationLat = draft.destinationLat,
          destinationLng = draft.destinationLng,
          latitude = fix.latitude,
          longitude = fix.longitude,
          accuracy = fix.accuracy,
          quality = fix.reliability().name,
          battery = batteryLevel(),
          network = if (networkConnected) "CONNECTED" else "AUCUN",
          hour = currentLocalHour(),
          expectedDuration = draft.estimatedDurationMinutes,
          safetyMarginMinutes = draft.safetyMarginMinutes,
          routeProfile = draft.routeProfile,
        )
        Log.i(
          "EscortStart",
          "Server confirmation duration_ms=${SystemClock.elapsedRealtime() - serverStartedAtMs}",
        )
        activeEscortId = started.escortSessionId
        escortDestinationType = started.destinationType
        escortDestinationLabel = started.destinationLabel
        escortDestinationAddress = started.destinationAddress
        escortDestinationLat = started.destinationLat
        escortDestinationLng = started.destinationLng
        escortEstimatedArrivalAt = started.estimatedArrivalAt
        escortSafetyDeadlineAt = started.safetyDeadlineAt
        escortDistanceMeters = started.distanceMeters
        escortSafetyMarginMinutes = started.safetyMarginMinutes
        escortTransportMode = started.transportMode
        escortRiskScore = started.riskScore
        escortRiskLevel = started.riskLevel
        escortCheckInRequired = MobileInteractionBus.resolveEscortCheckIn(
          eventId = started.escortSessionId,
          isCheckInRequired = started.checkInRequired,
          checkInRequestedAt = started.checkInRequestedAt,
          checkInRespondedAt = started.checkInRespondedAt,
        )
        escortStartedAt = store.escortStartedAt
        escortCompletionSummary = null
        val isVigilance = started.destinationType == "VIGILANCE"
        setSessionStatus(if (isVigilance) "Vigilance active" else "Retour securise actif")
        historyEntries = readAppHistory(store)
        startEscortForegroundServiceIfAllowed(started.escortSessionId)
        vibrate(longArrayOf(0, 220, 160, 220))
      } catch (error: Exception) {
        setSessionStatus("Activation du retour securise impossible")
        // A null message becomes an empty detail instead of the text "null".
        recordHistory("ERROR", "Echec du retour securise", error.message.orEmpty())
        scope.launch {
          snackbarHostState.showSnackbar(error.message ?: "Activation du retour securise impossible")
        }
      } finally {
        escortStartStage = null
      }
    }
  }

}
