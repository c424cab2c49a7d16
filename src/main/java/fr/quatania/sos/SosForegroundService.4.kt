package fr.quatania.sos

import android.app.Service
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.hardware.SensorEventListener
import android.os.Handler
import android.os.Looper
import android.util.Log
import fr.quatania.sos.bluetooth.BluButtonLockScreenAlert
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluBackgroundScanner
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.network.EscortRealtimeConnection
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SosForegroundService : Service(), SensorEventListener {

  companion object {
    /**
     * Watchdog period of 900,000 ms, which is 15 minutes between forced re-arms of button
     * monitoring.
     */
    private const val BLU_WATCHDOG_DELAY_MS = 900_000L
  }

  private lateinit var store: SecureDeviceStore
  /**
   * SupervisorJob keeps one failed child coroutine from cancelling the others; all of them run on
   * the main thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  private val handler = Handler(Looper.getMainLooper())

  private var escortPolling = false
  private var escortRealtime: EscortRealtimeConnection? = null
  private var escortSnapshotJob: Job? = null
  private var liveSession: MobileWebRtcSession? = null

  private var bluScanner: ShellyBluScanner? = null
  private var bluCompanionBurstScanner: ShellyBluScanner? = null
  private var bluBackgroundScanner: ShellyBluBackgroundScanner? = null

  // Periodically re-arms the Bluetooth button monitoring.
  private val bluWatchdogRunnable = object : Runnable {
    override fun run() {
      restartBluetoothMonitoring("watchdog")
    }
  }

  // Ends the temporary companion capture burst once its time window is over.
  private val bluCompanionBurstStopRunnable = Runnable { stopCompanionCaptureBurst() }

  private fun startEscortRealtime(escortId: String) {
    val eventId = store.activeEventId ?: return
    val baseUrl = store.apiBaseUrl ?: return
    val token = store.mobileToken ?: return
    val api = SosApi(baseUrl)
    // Close any previous connection first so only one realtime socket stays open.
    escortRealtime?.close()
    val connection = EscortRealtimeConnection(
      url = api.mobileWebSocketUrl(eventId, token),
      eventId = eventId,
      escortId = escortId,
      scheduleRetry = { task, delay -> handler.postDelayed(task, delay) },
      callback = handler::removeCallbacks,
      onTokenExpired = {
        escortSnapshotJob?.cancel()
        escortSnapshotJob = scope.launch { escortSnapshotLoop(escortId, api, token) }
      },
      onHeartbeat = { result ->
        if (escortPolling && store.activeEscortId == escortId) {
          // Heartbeats from a connection whose escort is no longer the active one, or after
          // polling stopped, are ignored.
          applyEscortRisk(result, "realtime")
        }
      },
    )
    connection.connect()
    escortRealtime = connection
  }

  private fun stopEscortWithFinalHeartbeat() {
    val escortId = store.activeEscortId
    if (escortId.isNullOrBlank()) {
      stopEscortPolling()
      // The service stays alive while a live session runs or a button is associated, because
      // button monitoring still needs it.
      if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) stopSelf()
      return
    }
    // The final heartbeat is sent before polling stops.
    sendEscortHeartbeat(escortId)
    stopEscortPolling()
    if (liveSession == null && store.bluButtonAddress.isNullOrBlank()) stopSelf()
  }

  private fun startBluetoothMonitoring() {
    if (!store.isShellyExternalButtonEnabled) {
      stopBluetoothMonitoring()
      return
    }
    val address = store.bluButtonAddress.orEmpty()
    // A blank address returns without tearing down scanners that are already running.
    if (address.isBlank()) return
    ShellyCompanionDevice.startObserving(this, store.bluButtonAddress)
    // Removes any pending watchdog before posting, so only one is ever queued.
    scheduleBluWatchdog()
    if (bluScanner?.isScanning() != true) {
      bluScanner = ShellyBluScanner(
        context = applicationContext,
        onAdvertisement = { advertisement ->
          handleBluAdvertisement(advertisement)
          if (advertisement.buttonPress != null) {
            BluButtonLockScreenAlert.notifyOnce(this, advertisement)
          }
        },
        onError = { status -> updateNotification(status) },
        scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
        scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY,
      )
      bluScanner?.start()
    }
    startBackgroundBluetoothScanner()
    // The notification is updated only when at least one scanner actually started.
    if (bluScanner?.isScanning() == true || bluBackgroundScanner?.isScanning() == true) {
      updateNotification("Bouton Bluetooth surveille")
    }
  }

  private fun handleCompanionDeviceAppeared(address: String?) {
    val associatedAddress = store.bluButtonAddress ?: return
    // Addresses are compared ignoring case, and other devices are ignored.
    if (address.isNullOrBlank() || !address.equals(associatedAddress, ignoreCase = true)) return
    Log.i("ShellyBluService", "Presence compagnon Shelly: capture BTHome reactive temporaire")
    acquireBluWakeLock()
    startCompanionCaptureBurst()
    // The background scanner is re-armed 100 ms later, after the burst scanner has been started.
    handler.postDelayed({
      bluBackgroundScanner?.stop()
      bluBackgroundScanner = null
      startBackgroundBluetoothScanner()
    }, 100)
  }

  private fun startCompanionCaptureBurst() {
    // Dropping the pending stop extends the burst to 12 s after the latest appearance.
    handler.removeCallbacks(bluCompanionBurstStopRunnable)
    if (bluCompanionBurstScanner?.isScanning() != true) {
      bluCompanionBurstScanner = ShellyBluScanner(
        context = applicationContext,
        onAdvertisement = { advertisement ->
          handleBluAdvertisement(advertisement)
          if (advertisement.buttonPress != null) {
            BluButtonLockScreenAlert.notifyOnce(this, advertisement)
            // The first press ends the burst early, which also releases the wake lock.
            stopCompanionCaptureBurst()
          }
        },
        onError = { },
        scanFilters = ShellyBluScanner.bthomeScanFilters(store.bluButtonAddress),
        scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY,
      )
      // A scanner that failed to start is dropped so the next appearance retries it.
      if (bluCompanionBurstScanner?.start() != true) {
        bluCompanionBurstScanner = null
      }
    }
    // Posted even when the start failed, so the wake lock is still released after 12,000 ms (12
    // s).
    handler.postDelayed(bluCompanionBurstStopRunnable, 12_000)
  }

  private fun stopCompanionCaptureBurst() {
    handler.removeCallbacks(bluCompanionBurstStopRunnable)
    bluCompanionBurstScanner?.stop()
    bluCompanionBurstScanner = null
    releaseBluWakeLock()
  }

  private fun startBackgroundBluetoothScanner() {
    if (bluBackgroundScanner?.isScanning() == true) return
    val address = store.bluButtonAddress
    bluBackgroundScanner = ShellyBluBackgroundScanner(applicationContext, address) { value ->
      updateNotification(value)
      MobileInteractionBus.publishBluButton(
        BluButtonUpdate(
          lastDetectedAt = store.bluButtonLastDetectedAt,
          battery = store.bluButtonBattery,
          status = value,
        ),
      )
    }
    bluBackgroundScanner?.start()
  }

  private fun restartBackgroundBluetoothScanAfterScreenOff() {
    if (store.bluButtonAddress.isNullOrBlank()) return
    Log.i("ShellyBluService", "Rearmement PendingIntent BLE apres extinction")
    bluBackgroundScanner?.stop()
    bluBackgroundScanner = null
    startBackgroundBluetoothScanner()
  }

  private fun scheduleBluetoothMonitoringRestart(reason: String, delayMs: Long) {
    handler.postDelayed({ restartBluetoothMonitoring(reason) }, delayMs)
  }

  private fun restartBluetoothMonitoring(reason: String) {
    if (store.bluButtonAddress.isNullOrBlank()) return
    Log.i("ShellyBluService", "Rearmement surveillance BLE: $reason")
    stopBluetoothScanners()
    startBluetoothMonitoring()
  }

  private fun scheduleBluWatchdog() {
    handler.removeCallbacks(bluWatchdogRunnable)
    handler.postDelayed(bluWatchdogRunnable, BLU_WATCHDOG_DELAY_MS)
  }

  private fun stopBluetoothScanners() {
    bluScanner?.stop()
    bluScanner = null
    // This also releases the wake lock taken for the burst.
    stopCompanionCaptureBurst()
    bluBackgroundScanner?.stop()
    bluBackgroundScanner = null
  }

  private fun stopBluetoothMonitoring() {
    handler.removeCallbacks(bluWatchdogRunnable)
    stopBluetoothScanners()
    releaseBluWakeLock()
  }

  private fun processBluAdvertisementIntent(intent: Intent): Boolean {
    val associatedAddress = store.bluButtonAddress ?: return false
    val eventAddress = intent.getStringExtra("blu_address")?.uppercase() ?: return false
    val eventName = intent.getStringExtra("blu_name")
    val serviceData = intent.getByteArrayExtra("blu_service_data") ?: return false
    // Int.MIN_VALUE stands for an advertisement without RSSI.
    val eventRssi = intent.getIntExtra("blu_rssi", Int.MIN_VALUE)
    val advertisement = ShellyBluAdvertisementParser.parse(
      address = eventAddress,
      name = eventName,
      rssi = eventRssi,
      serviceData = serviceData,
    ) ?: return false
    // Returns true only for a parsed advertisement from the associated button.
    if (!advertisement.address.equals(associatedAddress, ignoreCase = true)) return false
    handleBluAdvertisement(advertisement)
    return true
  }
}
