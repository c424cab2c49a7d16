/*
 * Runs a low-latency Bluetooth LE scan with no platform filter and reports only advertisements
 * that look like a Safee Case. Every raw result, single or batched, goes through handleResult,
 * which takes a name and checks for service FF00, applies matchesSafeeAdvertisement, and hands a
 * SafeeCaseScanResult to onDevice. Failures are reported as text through onError. The scanning
 * flag is shared by start, stop and the scan callback: start sets it only after startScan
 * succeeds, and stop or a scan failure clears it, so stop does nothing until a start has
 * succeeded.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.Locale

class SafeeCaseScanner(
    private val context: Context,
    private val onDevice: (SafeeCaseScanResult) -> Unit,
    private val onError: (String) -> Unit
) {
    private val appContext = context.applicationContext
    private val bluetoothManager by lazy { appContext.getSystemService(BluetoothManager::class.java) }
    private var scanning = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::handleResult)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later start register the callback again instead of
            // returning early as if the scan were still running.
            scanning = false
            onError("Scan Safee impossible ($errorCode)")
        }
    }

    fun start(): Boolean {
        // An active scan counts as success, and the callback is not registered a second time.
        if (scanning) return true
        if (!hasScanPermission()) {
            onError("Permission Bluetooth requise pour scanner le Safee Case")
            return false
        }
        val adapter = bluetoothManager.adapter
        if (adapter == null) {
            onError("Bluetooth indisponible")
            return false
        }
        if (!adapter.isEnabled) {
            onError("Bluetooth desactive")
            return false
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            onError("Scanner BLE indisponible")
            return false
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        @SuppressLint("MissingPermission")
        try {
            // The null filter list delivers every nearby advertisement, so handleResult alone
            // decides what counts as a Safee Case.
            scanner.startScan(null, settings, callback)
        } catch (t: Throwable) {
            onError("Scan Safee impossible: ${t.message}")
            return false
        }
        // Reached only when startScan did not throw.
        scanning = true
        return true
    }

    fun stop() {
        if (!scanning) return
        try {
            @SuppressLint("MissingPermission")
            val scanner = bluetoothManager.adapter?.bluetoothLeScanner
            scanner?.stopScan(callback)
        } catch (_: Throwable) {
        }
        // Cleared even when stopScan threw, so the next start always tries a fresh scan.
        scanning = false
    }

    private fun handleResult(result: ScanResult) {
        val record = result.scanRecord
        // Prefers the name in the advertisement and falls back to the device name; a blank value
        // counts as missing at both steps.
        val advertisedName = record
            ?.deviceName
            ?.takeIf { it.isNotBlank() }
            ?: deviceName(result)?.takeIf { it.isNotBlank() }
        val serviceMatched = record
            ?.serviceUuids
            ?.any { it.uuid == SafeeCaseUuids.SERVICE_FF00 } == true
        if (!matchesSafeeAdvertisement(advertisedName, serviceMatched)) return

        // The default name is used only when the match came from the service UUID, because a name
        // match always supplies a name.
        val name = advertisedName ?: "Safee Case"
        // Bond state falls back to 0 when it cannot be read
        val bondState = if (hasConnectPermission()) {
            @SuppressLint("MissingPermission")
            runCatching { result.device.bondState }.getOrDefault(0)
        } else {
            0
        }
        onDevice(
            SafeeCaseScanResult(
                deviceName = name,
                deviceAddress = result.device.address,
                rssi = result.rssi,
                serviceUuidMatched = serviceMatched,
                bondState = bondState,
                detectedAt = System.currentTimeMillis()
            )
        )
    }

    @SuppressLint("MissingPermission")
    private fun deviceName(result: ScanResult): String? {
        // From Android 12, reading the device name needs BLUETOOTH_CONNECT, so the name is skipped
        // rather than read without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasConnectPermission()) return null
        return runCatching { result.device.name }.getOrNull()
    }

    private fun hasScanPermission(): Boolean {
        // BLUETOOTH_SCAN is required from Android 12, and fine location on earlier versions.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun hasConnectPermission(): Boolean {
        // Before Android 12 there is no connect permission to check, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
    }

    companion object {
        fun scanFilters(): List<ScanFilter> = listOf(
            ScanFilter.Builder().setServiceUuid(ParcelUuid(SafeeCaseUuids.SERVICE_FF00)).build(),
            ScanFilter.Builder().setDeviceName("Safee case").build()
        )

        /**
         * A service match is enough on its own; otherwise the name is upper-cased with the US
         * locale, so "my safee" becomes "MY SAFEE" and matches, while a null name gives false.
         */
        fun matchesSafeeAdvertisement(name: String?, serviceUuidMatched: Boolean): Boolean {
            if (serviceUuidMatched) return true
            return name?.uppercase(Locale.US)?.contains("SAFEE") == true
        }
    }
}
