package fr.quatania.sos

import android.app.Service
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Build
import android.util.Log
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.storage.SecureDeviceStore

class SosForegroundService : Service(), SensorEventListener {

    companion object {
        private const val PENDING_ADV_FRESH_MS = 120_000L
    }

    internal lateinit var store: SecureDeviceStore
    private var bluActionInProgress = false

    private fun processBluScanPendingIntent(intent: Intent) {
        val errorCode = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (errorCode != 0) {
            Log.e("ShellyBluService", "Erreur scan BLE direct service: $errorCode")
            scheduleBluetoothMonitoringRestart("erreur scan $errorCode", 1_500L)
            return
        }

        val results = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }.orEmpty()

        Log.i("ShellyBluService", "Reception BLE directe service: ${results.size} resultat(s)")
        results.forEach { result ->
            val scanRecord = result.scanRecord ?: return@forEach
            val serviceData = scanRecord.getServiceData(ShellyBluScanner.BTHOME_SERVICE_UUID) ?: return@forEach
            val deviceName = runCatching { result.device.name }.getOrNull() ?: scanRecord.deviceName
            val advertisement = ShellyBluAdvertisementParser.parse(
                address = result.device.address,
                name = deviceName,
                rssi = result.rssi,
                serviceData = serviceData
            ) ?: return@forEach
            if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return@forEach

            if (advertisement.buttonPress != null) {
                store.savePendingBluAdvertisement(
                    address = advertisement.address,
                    name = deviceName,
                    rssi = result.rssi,
                    serviceData = serviceData,
                    detectedAt = advertisement.detectedAt
                )
            }
            handleBluAdvertisement(advertisement)
            if (advertisement.buttonPress != null) {
                store.clearPendingBluAdvertisement()
                BluButtonLockScreenAlert.notifyOnce(this, advertisement)
            }
        }
    }

    private fun processPendingBluAdvertisement() {
        val pending = store.pendingBluAdvertisement() ?: return
        val isFresh = pending.detectedAt > 0L && System.currentTimeMillis() - pending.detectedAt <= PENDING_ADV_FRESH_MS
        val isAssociated = store.bluButtonAddress?.takeIf { it.isNotBlank() }
            ?.equals(pending.address, ignoreCase = true) == true
        if (!isFresh || !isAssociated) {
            store.clearPendingBluAdvertisement()
            return
        }
        val advertisement = ShellyBluAdvertisementParser.parse(
            address = pending.address,
            name = pending.name,
            rssi = pending.rssi,
            serviceData = pending.serviceData,
            detectedAt = pending.detectedAt
        )
        store.clearPendingBluAdvertisement()
        if (advertisement?.buttonPress != null) {
            handleBluAdvertisement(advertisement)
        }
    }

    private fun handleBluAdvertisement(advertisement: ShellyBluAdvertisement) {
        if (!store.isShellyExternalButtonEnabled) return
        if (!advertisement.address.equals(store.bluButtonAddress, ignoreCase = true)) return
        val presenceUpdate = if (ShellyBluPresenceTracker.shouldRecord(store.bluBeaconEnabled, advertisement)) {
            ShellyBluPresenceTracker.record(store, advertisement)
        } else {
            null
        }
        if (advertisement.buttonPress == null) {
            if (store.bluBeaconEnabled && presenceUpdate?.isNewPacket == true) {
                Log.d(
                    "ShellyBluService",
                    "Heartbeat BTHome packetId=${advertisement.packetId} rssi=${presenceUpdate.smoothedRssi} intervalMs=${presenceUpdate.intervalMs}"
                )
                MobileInteractionBus.publishBluButton(
                    BluButtonUpdate(
                        atMillis = advertisement.detectedAt,
                        batteryPercent = store.bluButtonBattery,
                        message = "Presence Beacon Shelly actualisee",
                        action = "BEACON_PRESENCE"
                    )
                )
            }
        }
        if (advertisement.encrypted || advertisement.buttonPress == null) return

        // A press repeating the last handled packet id is a retransmission and is ignored.
        val packetId = advertisement.packetId
        if (packetId != null && packetId == store.bluButtonLastPacketId) return
        packetId?.let { store.bluButtonLastPacketId = it }
        store.bluButtonLastActionAt = advertisement.detectedAt

        val press = advertisement.buttonPress
        val config = store.getBluButtonActionConfig(press)
        Log.i(
            "ShellyBluService",
            "Traitement appui BTHome press=$press packetId=${advertisement.packetId} action=${config.action}"
        )

        when (config.action) {
            BluButtonAction.NONE -> {
                updateNotification("${pressLabel(press)} detecte - aucune action configuree")
                vibrate(longArrayOf(0, 120, 100, 120))
                BluButtonLockScreenAlert.notifyActionResult(
                    context = this,
                    title = "Bouton re\u00e7u",
                    detail = "${pressLabel(press)} : aucune action configur\u00e9e."
                )
            }
            BluButtonAction.SOS -> {
                vibrate(longArrayOf(0, 180, 100, 180))
                appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action SOS demandee.")
                triggerSosFromBlu(press)
            }
            BluButtonAction.VIGILANCE_30 -> {
                vibrate(longArrayOf(0, 180, 100, 180))
                appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action vigilance 30 min demandee.")
                startVigilanceEscortFromBlu(press)
            }
            BluButtonAction.ESCORT -> {
                vibrate(longArrayOf(0, 180, 100, 180))
                appendAppHistory(store, "BLUETOOTH", "${pressLabel(press)} Bluetooth", "Action retour securise demandee.")
                startFavoriteEscortFromBlu(config.favoriteId, press)
            }
            else -> Unit
        }
    }

    private fun triggerSosFromBlu(press: ShellyButtonPress) {
        if (bluActionInProgress) return
        if (store.activeEventId != null && store.activeEscortId == null) {
            publishBluAction("SOS deja actif", "SOS_ALREADY_ACTIVE")
            BluButtonLockScreenAlert.notifyActionResult(
                context = this,
                title = "SOS d\u00e9j\u00e0 actif",
                detail = "L'alerte en cours est d\u00e9j\u00e0 transmise au centre."
            )
            return
        }
        bluActionInProgress = true
        updateNotification("Bouton Bluetooth: envoi SOS")
        val baseFix = getCriticalLocation().peekRecentFix()
        executeBluSos(baseFix, press)
    }

}
