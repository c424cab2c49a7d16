package fr.quatania.sos.ble.wkf300

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.ajaxbridge.AjaxExternalPanicSender
import fr.quatania.sos.ajaxbridge.AjaxPanicLocation
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the batched results of the PendingIntent scan that Wkf300BleForegroundService keeps
 * running (Wkf300BlePendingIntentScanner). Each result of an associated beacon marks its profile
 * seen. The beacon keeps advertising the same instance id while idle: a new instance id (same
 * namespace and prefix) is a press, which raises an SOS through SosForegroundService and, when the
 * Ajax switch is on, an Ajax panic.
 */
class Wkf300ScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Wkf300BlePendingIntentScanner.ACTION_WKF300_SCAN_RESULT) return
        val appContext = context.applicationContext
        val store = SecureDeviceStore(appContext)
        if (!store.isWkf300ExternalButtonEnabled()) return
        // A non-zero error code means the scan stopped; the service starts it again.
        val error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (error != 0) {
            Log.e(LOG_TAG, "Erreur scan WKF300 PendingIntent: $error")
            runCatching { Wkf300BleForegroundService.start(appContext) }
            return
        }
        val results = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, ScanResult::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }).orEmpty()
        val repository = Wkf300Repository(appContext)
        var pressed: Wkf300DeviceProfile? = null
        results.mapNotNull(Wkf300EddystoneParser::parse).forEach { scan ->
            val profile = repository.findAssociated(scan) ?: return@forEach
            val seen = repository.markSeen(profile, scan)
            if (scan.instanceId.equals(seen.lastKnownInstanceId, ignoreCase = true)) return@forEach
            // The new instance id becomes the known one, so the rest of the batch and later
            // batches carrying it are not counted again; lastEventAt keeps one press per window.
            val press = scan.timestamp - seen.lastEventAt >= PRESS_DEBOUNCE_MS
            repository.saveProfile(
                seen.copy(lastKnownInstanceId = scan.instanceId, lastEventAt = if (press) scan.timestamp else seen.lastEventAt)
            )
            if (press) pressed = seen
        }
        val profile = pressed ?: return
        Log.i(LOG_TAG, "Appui WKF300 ${profile.deviceAddress}")
        val sos = Intent(appContext, SosForegroundService::class.java).apply {
            action = SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS
            putExtra(SosForegroundService.EXTRA_EXTERNAL_SOURCE, "wkf300")
            putExtra(SosForegroundService.EXTRA_EXTERNAL_LABEL, "WKF300")
            putExtra(SosForegroundService.EXTRA_EXTERNAL_HISTORY_TYPE, "WKF300")
            if (store.canPlaySiren(SosSirenSource.BLUETOOTH)) {
                putExtra(SosForegroundService.EXTRA_DETERRENCE_AUDIO, true)
            }
        }
        runCatching { ContextCompat.startForegroundService(appContext, sos) }
            .onFailure { Log.e(LOG_TAG, "Echec demarrage SOS WKF300", it) }
        if (repository.ajaxPanicEnabled) sendAjaxPanic(appContext)
    }

    /** The Ajax panic goes out with the recent position when there is one. */
    private fun sendAjaxPanic(appContext: Context) {
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val locationManager = CriticalLocationManager.get(appContext)
                val fix = locationManager.peekRecentFix() ?: locationManager.loadRecentLastKnown()
                val result = AjaxExternalPanicSender(appContext).trigger("wkf300", fix?.let(AjaxPanicLocation::fromFix))
                Log.i(LOG_TAG, "Panic Ajax WKF300: ${result.status} ${result.detail}")
            } catch (error: Exception) {
                Log.e(LOG_TAG, "Echec Panic Ajax WKF300", error)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val LOG_TAG = "Wkf300ScanReceiver"
        const val PRESS_DEBOUNCE_MS = 30_000L
    }
}
