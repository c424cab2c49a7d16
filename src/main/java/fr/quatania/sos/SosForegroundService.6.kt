package fr.quatania.sos

import android.app.Service
import android.hardware.SensorEventListener
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    /**
     * SupervisorJob keeps one failed SOS coroutine from cancelling the others. Dispatchers.Main
     * runs the in-progress flags' checks and resets on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: SecureDeviceStore
    private var bluActionInProgress = false
    private var externalSosInProgress = false

    companion object

    private fun executeBluSos(initialFix: CriticalLocationFix?, press: ShellyButtonPress) {
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                // With no recent fix, coordinates are sent as null and reliability as LOST, so the
                // SOS is still sent.
                val reliability = initialFix?.reliability() ?: GpsReliability.LOST
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracy = initialFix?.accuracy,
                    locationReliability = reliability.name,
                    batteryLevel = batteryLevel(),
                )
                vibrate(longArrayOf(0, 500))
                startLive(result.eventId)
                startSosLocationRefinement(result.eventId, initialFix)
                scheduleMobileSiaFallback(result.eventId, "SOS Bluetooth sans ACK SIA principal apres delai fallback")
                startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                updateNotification("SOS Bluetooth transmis - live actif")
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "SOS transmis",
                    detail = "L'alerte est active et le centre a \u00e9t\u00e9 inform\u00e9.",
                )
                publishBluAction("SOS declenche par ${pressLabel(press).lowercase()}", "SOS_TRIGGERED")
            } catch (error: Exception) {
                updateNotification("Echec SOS Bluetooth: ${error.message}")
                // Un echec du secours SIA ne doit pas empecher de signaler l'echec du SOS.
                runCatching {
                    sendImmediateMobileSiaFallback(
                        "Echec SOS Bluetooth principal: ${error.message ?: "backend indisponible"}",
                        initialFix,
                    )
                }
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this@SosForegroundService,
                    title = "\u00c9chec SOS",
                    detail = error.message ?: "L'alerte n'a pas pu \u00eatre transmise.",
                )
                publishBluAction("Echec SOS Bluetooth: ${error.message}", "SOS_FAILED")
            } finally {
                // Cleared on success and on failure alike, so a later button press is never
                // blocked for good.
                bluActionInProgress = false
            }
        }
    }

    /**
     * Chemin d'ecoute externe commun: declenche le workflow SOS, ou relance
     * seulement le live si un SOS est deja actif hors escorte.
     */
    private fun triggerExternalSos(
        source: String,
        label: String,
        historyType: String,
        deterrenceAudio: Boolean,
    ) {
        // Calls that arrive while a trigger is pending are dropped until the coroutine's finally
        // block clears the flag.
        if (externalSosInProgress) return
        val activeEventId = store.activeEventId
        // An SOS that is already active outside an escort is not duplicated. Only its live stream,
        // location refinement and SIA fallback are restarted. During an escort, a new SOS is
        // triggered.
        if (activeEventId != null && store.activeEscortId == null) {
            appendAppHistory(store, historyType, "Alarm_ON recu pendant SOS actif", "Aucun second SOS lance.")
            // If the restart fails, this is only logged. SOS_ALREADY_ACTIVE and the notification
            // are still published.
            runCatching {
                startLive(activeEventId)
                startSosLocationRefinement(activeEventId)
                scheduleMobileSiaFallback(
                    eventId = activeEventId,
                    reason = "SOS $label deja actif sans ACK SIA principal apres delai fallback",
                )
            }.onFailure { error ->
                appendAppHistory(store, historyType, "Relance live $label impossible", error.message ?: "")
            }
            publishExternalSosAction(source, "Alarm_ON recu pendant SOS actif - live verifie", "SOS_ALREADY_ACTIVE", activeEventId)
            updateNotification("SOS deja actif - live verifie")
            return
        }

        // Set before launching, so repeated Alarm_ON calls made before the coroutine runs do not
        // start a second SOS.
        externalSosInProgress = true
        // Read once before launching. The success path and the failure fallback both use this same
        // fix, which may be null.
        val initialFix = criticalLocation.peekRecentFix()
        prepareExternalSosForeground(source, "$label: envoi SOS")
        updateNotification("$label: envoi SOS")
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                val reliability = initialFix?.reliability() ?: GpsReliability.LOST
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracy = initialFix?.accuracy,
                    locationReliability = reliability.name,
                    batteryLevel = batteryLevel(),
                    sourceLabel = source,
                )
                vibrate(longArrayOf(0, 500))
                startLive(result.eventId)
                startSosLocationRefinement(result.eventId, initialFix)
                scheduleMobileSiaFallback(result.eventId, "SOS $label sans ACK SIA principal apres delai fallback")
                // Audio plays here only when the caller asks for it, while the Bluetooth path
                // always plays it.
                if (deterrenceAudio) {
                    startSosDeterrenceAudio(result.eventId, SosSirenSource.BLUETOOTH)
                }
                updateNotification("SOS $label transmis - live actif")
                publishExternalSosAction(source, "SOS declenche par $label", "SOS_TRIGGERED", result.eventId)
            } catch (error: Exception) {
                appendAppHistory(store, historyType, "Echec SOS $label", error.message ?: "")
                updateNotification("Echec SOS $label: ${error.message}")
                // As in the Bluetooth path, a failing SIA fallback must not stop the SOS_FAILED
                // report.
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec SOS $label principal: ${error.message ?: "backend indisponible"}",
                        initialFix = initialFix,
                    )
                }
                publishExternalSosAction(source, "Echec SOS $label: ${error.message}", "SOS_FAILED")
            } finally {
                externalSosInProgress = false
            }
        }
    }

}
