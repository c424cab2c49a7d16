package fr.quatania.sos

import android.Manifest
import android.app.Service
import android.content.pm.ServiceInfo
import android.hardware.SensorEventListener
import android.os.Build
import androidx.core.app.ActivityCompat
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {
    companion object {
        private const val EXTERNAL_SOS_NOTIFICATION_ID = 84
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope. Main dispatcher keeps
     * bluActionInProgress on the main thread, where the service callbacks also run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var bluActionInProgress = false
    private lateinit var store: SecureDeviceStore

    private fun prepareExternalSosForeground(source: String, text: String) {
        // Only API 34+ and the two external sources are promoted here with the connected-device
        // type. Every other case leaves the foreground state as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            (source == "safee_case" || source == "wkf300")
        ) {
            runCatching {
                startForeground(
                    EXTERNAL_SOS_NOTIFICATION_ID,
                    notification(text),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                )
            }.getOrElse {
                // If promotion throws, only the notification text is refreshed.
                updateNotification(text)
            }
            return
        }
    }

    /**
     * Unknown sources publish nothing.
     */
    private fun publishExternalSosAction(source: String, message: String, action: String, eventId: String? = null) {
        when (source) {
            "safee_case" -> MobileInteractionBus.publishSafeeCase(SafeeCaseUpdate(message, action, eventId))
            "wkf300" -> MobileInteractionBus.publishWkf300(Wkf300Update(message, action, eventId))
        }
    }

    private fun startFavoriteEscortFromBlu(favoriteId: String, press: ShellyButtonPress) {
        // A press while an earlier Bluetooth action is still running is dropped without feedback.
        if (bluActionInProgress) return
        // An active escort or an active event blocks a new escort.
        if (store.activeEscortId != null || store.activeEventId != null) {
            publishBluAction("Une protection est deja active", "ESCORT_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Protection déjà active",
                detail = "Terminez la protection en cours avant de lancer une escorte."
            )
            return
        }

        // The first favorite with a matching id wins.
        val favorite = parseEscortFavorites(store.escortFavoriteAddresses).firstOrNull { it.id == favoriteId }
        if (favorite == null) {
            updateNotification("${pressLabel(press)} ignore: aucune escorte favorite")
            publishBluAction("Aucune escorte favorite selectionnee pour ${pressLabel(press).lowercase()}", "ESCORT_FAVORITE_MISSING")
            BluButtonLockScreenAlert.notifyActionResult(
                this,
                title = "Escorte non lancée",
                detail = "Aucune destination favorite n'est configurée pour cet appui."
            )
            return
        }

        // Without location permission, only the bus is told. No notification or lock-screen alert
        // is shown.
        if (androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            publishBluAction("Position GPS indisponible pour lancer l'escorte", "ESCORT_GPS_MISSING")
            return
        }

        // Set before launch so a second press is rejected while the fix is awaited. Every path
        // clears it in the finally block.
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: activation escorte")
        scope.launch {
            try {
                val location = getCriticalLocation().collectHighAccuracyFix()
                if (location == null) {
                    publishBluAction("Position GPS indisponible pour lancer l'escorte", "ESCORT_GPS_MISSING")
                    return@launch
                }
                // Any exception from here on, including one from polling, ends in the failure
                // branch.
                val result = ProtectionWorkflow(store).startEscort(
                    destinationType = "FAVORITE",
                    destinationLabel = favorite.label,
                    destinationAddress = favorite.address.takeIf { it.isNotBlank() },
                    destinationLatitude = favorite.latitude,
                    destinationLongitude = favorite.longitude,
                    originLatitude = location.latitude,
                    originLongitude = location.longitude,
                    originAccuracyMeters = location.accuracy,
                    gpsQuality = location.reliability().name,
                    batteryLevel = batteryLevel(),
                    networkType = networkType(),
                    localHour = currentLocalHour()
                )
                vibrate(longArrayOf(0, 220, 160, 220))
                startEscortPolling(result.escortSessionId)
                updateNotification("Escorte favorite active: ${favorite.label}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Escorte activée",
                    detail = "Retour sécurisé vers ${favorite.label}."
                )
                publishBluAction("Escorte favorite active: ${favorite.label}", "ESCORT_STARTED")
            } catch (error: Exception) {
                updateNotification("Echec escorte Bluetooth: ${error.message}")
                BluButtonLockScreenAlert.notifyActionResult(
                    this@SosForegroundService,
                    title = "Échec escorte",
                    detail = error.message ?: "L'escorte n'a pas pu être lancée."
                )
                publishBluAction("Echec escorte Bluetooth: ${error.message}", "ESCORT_FAILED")
            } finally {
                // Also runs after the early return when no fix was obtained.
                bluActionInProgress = false
            }
        }
    }

}
