/*
 * Runs a Bluetooth LE scan whose matches are delivered by broadcast to Wkf300ScanReceiver through
 * a PendingIntent instead of a callback. start checks the API level, permission, adapter and
 * scanner in turn, and each failure is reported as text through onError with false returned. stop
 * cancels the scan with a PendingIntent built by the same pendingIntent method, so the request
 * code, receiver class and action must stay identical for the system to match the running scan.
 * The scanning flag makes a repeated start return true without starting a second scan.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

class Wkf300BlePendingIntentScanner(
    context: Context,
    private val filters: List<ScanFilter> = Wkf300BleScanner.scanFilters(),
    private val onError: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val bluetoothManager by lazy { appContext.getSystemService(BluetoothManager::class.java) }
    private var scanning = false

    fun start(): Boolean {
        // The startScan overload taking a PendingIntent needs API 26, so older devices get false
        // without any onError message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour surveiller le WKF300")
            return false
        }
        val adapter = bluetoothManager.adapter
        when {
            adapter == null -> {
                onError("Bluetooth indisponible")
                return false
            }
            !adapter.isEnabled -> {
                onError("Bluetooth desactive")
                return false
            }
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner BLE indisponible")
            return false
        }
        return try {
            val result = scanner.startScan(
                filters,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build(),
                pendingIntent()
            )
            // This overload returns an int status where 0 means the scan started, and any other
            // code is passed into the error text.
            if (result == 0) {
                scanning = true
                true
            } else {
                onError("Surveillance WKF300 indisponible (code $result)")
                false
            }
        } catch (error: Throwable) {
            onError("Surveillance WKF300 impossible: ${error.message}")
            false
        }
    }

    fun stop() {
        // In this early return, scanning stays unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasScanPermission()) return
        // Failures from stopScan are swallowed by runCatching, and scanning is cleared regardless.
        runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(pendingIntent()) }
        scanning = false
    }

    private fun pendingIntent(): PendingIntent {
        // Mutable : le système y ajoute les résultats du scan.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // From Android 12 the mutability flag must be given explicitly, and it must be mutable
            // so the scan results can be added to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }
        return PendingIntent.getBroadcast(
            appContext,
            PENDING_INTENT_REQUEST_CODE,
            Intent(appContext, Wkf300ScanReceiver::class.java)
                .setAction(ACTION_WKF300_SCAN_RESULT),
            flags
        )
    }

    /**
     * Android 12 and later check BLUETOOTH_SCAN, and earlier versions check fine location instead.
     */
    private fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

    companion object {
        private const val PENDING_INTENT_REQUEST_CODE = 8463
        /**
         * This action is set on every broadcast intent built by pendingIntent.
         */
        const val ACTION_WKF300_SCAN_RESULT = "fr.quatania.sos.wkf300.action.SCAN_RESULT"
    }
}
