/*
 * Starts and stops a low-latency Bluetooth LE scan for BTHome service data whose matches the
 * system delivers as broadcasts to ShellyBluScanReceiver through a PendingIntent, so reception
 * does not depend on a live callback object. start checks the Android version, permissions,
 * adapter state and scanner in turn, reporting each failure through onError and returning false.
 * stop cancels the scan by rebuilding the same PendingIntent. The scanning flag lives only in this
 * instance and is shared by start, stop and isScanning.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat

class ShellyBluBackgroundScanner(
    private val context: Context,
    private val deviceAddress: String?,
    private val onError: (String) -> Unit
) {
    /**
     * Set only after the system accepts the scan; while it is set, a second start call returns
     * true at once.
     */
    private var scanning = false
    private val bluetoothManager by lazy { context.getSystemService(BluetoothManager::class.java) }

    fun isScanning(): Boolean = scanning

    fun start(): Boolean {
        if (scanning) return true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            onError("Surveillance Bluetooth verrouillee requiert Android 8 ou plus")
            return false
        }
        if (!hasBluetoothPermissions()) {
            onError("Permissions Bluetooth Scan et Connexion requises")
            return false
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null || !adapter.isEnabled) {
            onError("Activez le Bluetooth du telephone")
            return false
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner Bluetooth indisponible")
            return false
        }
        return try {
            // The filters come from ShellyBluScanner, narrowed to deviceAddress when one is given;
            // a report delay of 0 sends each match as soon as it is seen rather than in batches.
            val result = scanner.startScan(
                ShellyBluScanner.bthomeScanFilters(deviceAddress),
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .build(),
                scanPendingIntent()
            )
            // A non-zero value is the error code from startScan; it is passed to onError and
            // scanning stays false.
            if (result != 0) {
                onError("Surveillance Bluetooth indisponible (code $result)")
                false
            } else {
                scanning = true
                Log.i(LOG_TAG, "Surveillance BLE PendingIntent BTHome reactive active")
                true
            }
        } catch (_: SecurityException) {
            onError("Permission Bluetooth refusee")
            false
        } catch (error: IllegalStateException) {
            onError(error.message ?: "Bluetooth indisponible")
            false
        }
    }

    fun stop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasBluetoothPermissions()) return
        runCatching {
            // stopScan finds the scan by an equal PendingIntent, so scanPendingIntent must keep
            // the same receiver, action and request code; runCatching absorbs a failure so the
            // flag is still cleared.
            bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(scanPendingIntent())
        }
        scanning = false
    }

    private fun scanPendingIntent(): PendingIntent {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // On Android 12 and later the PendingIntent must be mutable so the system can add scan
            // results and error codes to the broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val intent = Intent(context, ShellyBluScanReceiver::class.java).setAction(ACTION_BLU_SCAN_RESULT)
        return PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE, intent, flags)
    }

    private fun hasBluetoothPermissions(): Boolean {
        // From Android 12 both scan and connect permissions are required; earlier versions gate LE
        // scanning on fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT).all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyBluScanner"
        private const val PENDING_INTENT_REQUEST_CODE = 8402
        private const val ACTION_BLU_SCAN_RESULT = "fr.quatania.sos.action.BLU_SCAN_RESULT"
    }
}
