package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import androidx.core.app.ActivityCompat
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.storage.SecureDeviceStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    private var sosLocationJob: Job? = null
    private var bluActionInProgress = false
    private lateinit var store: SecureDeviceStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private fun startVigilanceEscortFromBlu(press: ShellyButtonPress) {
        // Repeated presses are ignored until the launched job clears this flag in its finally
        // block, including after a missing fix or a failure.
        if (bluActionInProgress) return
        // A vigilance never starts on top of an active escort or SOS event.
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                "Protection deja active",
                "Terminez la protection en cours avant de lancer une vigilance."
            )
            return
        }
        // A result of 0 means the permission is granted.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            publishBluAction("Position GPS indisponible pour lancer la vigilance", "ESCORT_GPS_MISSING")
            return
        }

        // The flag is set before launching so that a press arriving during the GPS wait returns at
        // the guard above. The scope runs on Dispatchers.Main, so the flag is only touched on the
        // main thread.
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation vigilance")
        scope.launch {
            try {
                val fix = getCriticalLocation().collectHighAccuracyFix()
                if (fix == null) {
                    publishBluAction("Position GPS indisponible pour lancer la vigilance", "ESCORT_GPS_MISSING")
                    return@launch
                }
                // The "30 min" texts in this block and the 30 passed here must be changed
                // together.
                val result = ProtectionWorkflow(store).startEscort(
                    "VIGILANCE",
                    "Vigilance 30 min",
                    null,
                    fix.latitude,
                    fix.longitude,
                    fix.latitude,
                    fix.longitude,
                    fix.accuracy,
                    fix.reliability().name,
                    batteryLevel(),
                    networkType(),
                    currentLocalHour(),
                    30,
                    0
                )
                // The pattern is 0 ms wait, 220 ms on, 160 ms off and 220 ms on.
                vibrate(longArrayOf(0, 220, 160, 220))
                startEscortPolling(result.escortSessionId)
                updateNotification("Vigilance Bluetooth active: 30 min")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    "Vigilance activee",
                    "Surveillance sans destination active pendant 30 min."
                )
                publishBluAction("Vigilance 30 min active par ${pressLabel(press).lowercase(Locale.ROOT)}", "ESCORT_STARTED")
            } catch (error: Exception) {
                updateNotification("Echec vigilance Bluetooth: ${error.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    "Echec vigilance",
                    error.message ?: "La vigilance n'a pas pu etre lancee."
                )
                publishBluAction("Echec vigilance Bluetooth: ${error.message}", "ESCORT_FAILED")
            } finally {
                bluActionInProgress = false
            }
        }
    }

    private fun publishBluAction(message: String, action: String) {
        MobileInteractionBus.publishBluButton(
            BluButtonUpdate(
                store.bluButtonLastDetectedAt,
                store.bluButtonBattery,
                message,
                action
            )
        )
    }

    /**
     * This `when` is exhaustive, so a new press type fails compilation until it gets a label here.
     */
    private fun pressLabel(press: ShellyButtonPress): String = when (press) {
        ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
        ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
        ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
        ShellyButtonPress.LONG_PRESS -> "Appui long"
    }

    // Sends the best cached fix first, then a high-accuracy fix if it improves on it.
    private fun startSosLocationRefinement(eventId: String?, initialFix: CriticalLocationFix? = getCriticalLocation().peekRecentFix()) {
        if (eventId.isNullOrBlank()) return
        // Only one refinement job runs at a time, and none runs while an escort is active.
        if (sosLocationJob?.isActive == true) return
        if (store.activeEscortId != null) return
        val apiBaseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        sosLocationJob = scope.launch {
            refreshForegroundForCurrentModes("Recherche GPS haute precision")
            val lastKnownFix = getCriticalLocation()
                .loadRecentLastKnown()
                ?.takeIf { it.isBetterThan(initialFix) }
            val bestInstantFix = lastKnownFix ?: initialFix
            // The initial fix alone is never sent from here. Only a last-known fix that beats it
            // is sent.
            if (bestInstantFix != null && bestInstantFix.isBetterThan(initialFix)) {
                sendSosLocationUpdate(apiBaseUrl, token, eventId, bestInstantFix)
            }

            val refinedFix = getCriticalLocation().collectHighAccuracyFix(
                seed = bestInstantFix
            )
            // Only a refined fix that improves on the best instant fix is sent.
            if (refinedFix != null && refinedFix.isBetterThan(bestInstantFix)) {
                sendSosLocationUpdate(apiBaseUrl, token, eventId, refinedFix)
            }
            // Clearing the job lets a later SOS start a new refinement.
            sosLocationJob = null
            refreshForegroundForCurrentModes("SOS actif")
        }
    }

}
