/*
 * Runs a BLE scan with an in-process ScanCallback and turns each raw result into a
 * Wkf300ScanResult through Wkf300EddystoneParser before passing it to onDevice. start validates
 * the permission, the adapter and the LE scanner, then registers the callback. Single and batched
 * results both go through handleResult. The scanning flag is shared by start, stop and
 * onScanFailed. The companion builds the scan filters that the PendingIntent scanner also uses by
 * default.
 */
package fr.quatania.sos.ble.wkf300

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Setting onlyLikelyWkf300 to false forwards every parsable Eddystone result, not just those the
 * parser judges likely.
 */
class Wkf300BleScanner(
    context: Context,
    private val scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY,
    private val filters: List<ScanFilter> = scanFilters(),
    private val onlyLikelyWkf300: Boolean = true,
    private val onDevice: (Wkf300ScanResult) -> Unit,
    private val onError: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val bluetoothManager by lazy { appContext.getSystemService(BluetoothManager::class.java) }
    /**
     * Set once startScan returns without throwing, and cleared by stop and by onScanFailed.
     */
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleResult(result)
        }

        // Batches arrive only with a non-zero report delay, which these settings leave at its
        // default. Each item is handled exactly like a single result.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { handleResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag makes the next start register again instead of returning true at
            // once.
            scanning = false
            onError("Scan WKF300 impossible ($errorCode)")
        }
    }

    fun start(): Boolean {
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour scanner le WKF300")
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
        // Only the scan mode is set; all other settings keep their framework defaults.
        val settings = ScanSettings.Builder().setScanMode(scanMode).build()
        // This overload returns nothing. A failure either throws here, caught and reported, or
        // arrives later through onScanFailed.
        return runCatching {
            scanner.startScan(filters, settings, callback)
            scanning = true
            true
        }.getOrElse { error ->
            onError("Scan WKF300 impossible: ${error.message}")
            false
        }
    }

    fun stop() {
        // stop does nothing unless this instance started a scan; the same callback object
        // identifies the registration to stop.
        if (!scanning) return
        runCatching { bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback) }
        scanning = false
    }

    private fun handleResult(result: ScanResult) {
        // A null from the parser means the result is not usable, so it is dropped silently.
        val device = Wkf300EddystoneParser.parse(result) ?: return
        if (onlyLikelyWkf300 && !Wkf300EddystoneParser.isLikelyWkf300(device)) return
        onDevice(device)
    }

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
        /**
         * A single filter on the Eddystone service UUID, so only advertisements carrying that
         * service reach the callback.
         */
        fun scanFilters(): List<ScanFilter> = listOf(
            ScanFilter.Builder()
                .setServiceUuid(Wkf300EddystoneParser.EDDYSTONE_PARCEL_UUID)
                .build()
        )

        /**
         * Filtres par adresse exacte de chaque profil, plus le filtre Eddystone.
         * Avec plusieurs adresses, Android applique une logique OU entre les filtres.
         */
        fun monitoringScanFilters(profiles: List<Wkf300DeviceProfile>): List<ScanFilter> {
            // Duplicates are removed case-insensitively, keeping the first spelling.
            // checkBluetoothAddress accepts only uppercase hex in colon form, so profiles with
            // lowercase or malformed addresses get no address filter.
            val addresses = profiles
                .map { it.deviceAddress }
                .distinctBy { it.uppercase(Locale.ROOT) }
                .filter(BluetoothAdapter::checkBluetoothAddress)

            // The address filters come first and the Eddystone filter is always appended. With an
            // empty profile list, or no valid address, the result is just the Eddystone filter.
            return buildList {
                for (address in addresses) {
                    add(ScanFilter.Builder().setDeviceAddress(address).build())
                }
                addAll(scanFilters())
            }
        }
    }
}
