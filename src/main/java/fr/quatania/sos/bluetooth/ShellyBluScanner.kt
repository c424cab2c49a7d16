/*
 * Runs a Bluetooth LE scan and turns each result that carries BTHome service data into a
 * ShellyBluAdvertisement for onAdvertisement. start checks permissions, location services, the
 * adapter and then the LE scanner, in that order. It reports the first failure through onError and
 * returns false. On success it registers one shared callback with the configured filters and mode.
 * Every result reaching that callback is logged at debug level, then process extracts the service
 * data and a name and hands them to ShellyBluAdvertisementParser.parse. The scanning flag is
 * shared by start, stop and onScanFailed, so repeated starts are harmless and stop only acts after
 * a successful start.
 */
package fr.quatania.sos.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.UUID

class ShellyBluScanner(
    private val context: Context,
    private val onAdvertisement: (ShellyBluAdvertisement) -> Unit,
    private val onError: (message: String) -> Unit,
    private val scanFilters: List<ScanFilter> = emptyList(),
    private val scanMode: Int = ScanSettings.SCAN_MODE_LOW_LATENCY
) {

    private val bluetoothManager: BluetoothManager by lazy {
        context.getSystemService(BluetoothManager::class.java)
    }

    private var scanning = false

    /**
     * A single callback instance is kept because stopScan must receive the same object that
     * startScan registered.
     */
    private val callback = object : ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            process(result)
        }

        // Batched delivery comes only from a nonzero report delay, and start sets zero, so results
        // normally arrive through onScanResult.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach(::process)
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets a later start call try again instead of returning true early.
            scanning = false
            onError("Scan Bluetooth indisponible (code $errorCode)")
        }
    }

    fun start(): Boolean {
        // An already running scan counts as success, so the callback is never registered twice.
        if (scanning) return true

        if (!hasBluetoothPermissions()) {
            onError("Permissions Bluetooth Scan et Connexion requises")
            return false
        }

        if (!isLocationEnabled()) {
            onError("Activez la localisation du telephone pour le scan Bluetooth")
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
            val settings = ScanSettings.Builder()
                .setScanMode(scanMode)
                .setReportDelay(0L)
                .build()

            // An empty filter list scans without filtering, which the log message below reports
            // differently.
            scanner.startScan(scanFilters, settings, callback)
            scanning = true
            Log.i(
                LOG_TAG,
                if (scanFilters.isEmpty()) {
                    "Scan BLE demarre sans filtre. Appuyez plusieurs fois sur le Shelly BLU Button1."
                } else {
                    "Surveillance BLE filtree demarree pour fonctionner ecran verrouille."
                }
            )
            true
        } catch (error: SecurityException) {
            onError("Permission Bluetooth refusee")
            false
        } catch (error: IllegalStateException) {
            onError(error.message ?: "Bluetooth indisponible")
            false
        }
    }

    fun stop() {
        // When permissions are missing the method returns at once and leaves the flag set.
        if (!scanning || !hasBluetoothPermissions()) return

        // runCatching discards any exception from stopScan, so the flag is cleared even when
        // stopping fails.
        runCatching {
            bluetoothManager.adapter?.bluetoothLeScanner?.stopScan(callback)
        }

        scanning = false
        Log.i(LOG_TAG, "Scan BLE arrete")
    }

    fun isScanning(): Boolean = scanning

    private fun process(result: ScanResult) {
        logScanResult(result)

        // After logging, results without a record or without data under the BTHome UUID are
        // dropped silently.
        val record = result.scanRecord ?: return
        val serviceData = record.getServiceData(BTHOME_SERVICE_UUID) ?: return
        // Reading device.name can throw when the connect permission is missing; that failure
        // becomes null, and the name from the advertising record is used instead.
        val advertisedName = runCatching { result.device.name }.getOrNull()
            ?: record.deviceName

        // A null from the parser means the payload was not accepted, and nothing is forwarded.
        val advertisement = ShellyBluAdvertisementParser.parse(
            address = result.device.address,
            name = advertisedName,
            rssi = result.rssi,
            serviceData = serviceData
        ) ?: return

        onAdvertisement(advertisement)
    }

    private fun logScanResult(result: ScanResult) {
        val record = result.scanRecord
        val advertisedName = runCatching { result.device.name }.getOrNull()
            ?: record?.deviceName
        // A placeholder replaces an unreadable address so the log line can always be built.
        val address = runCatching { result.device.address }.getOrDefault("<indisponible>")

        val logLine = buildString {
            append("ScanResult")
            append(" device.name=").append(advertisedName ?: "<sans nom>")
            append(" address=").append(address)
            append(" rssi=").append(result.rssi)
            append(" serviceUuids=").append(formatServiceUuids(record))
            append(" manufacturerData=").append(formatManufacturerData(record))
            append(" serviceData=").append(formatServiceData(record))
        }

        Log.d(LOG_TAG, logLine)
    }

    private fun formatServiceUuids(record: ScanRecord?): String {
        return record?.serviceUuids?.joinToString(prefix = "[", postfix = "]") { it.toString() } ?: "[]"
    }

    private fun formatManufacturerData(record: ScanRecord?): String {
        val manufacturerData = record?.manufacturerSpecificData ?: return "{}"
        return buildList {
            // The manufacturer data is a SparseArray, so entries are read by index; a company id
            // of 2985 is logged as 0xBA9.
            for (index in 0 until manufacturerData.size()) {
                val companyId = manufacturerData.keyAt(index)
                val payload = manufacturerData.valueAt(index)
                add("0x${companyId.toString(16).uppercase(Locale.US)}=${payload.toHex()}")
            }
        }.joinToString(prefix = "{", postfix = "}")
    }

    private fun formatServiceData(record: ScanRecord?): String {
        val serviceData = record?.serviceData ?: return "{}"
        return serviceData.entries.joinToString(prefix = "{", postfix = "}") { (uuid, payload) ->
            "$uuid=${payload.toHex()}"
        }
    }

    private fun ByteArray.toHex(): String {
        // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as FF;
        // padStart turns 0xA into 0A.
        return joinToString(separator = "") { byte ->
            byte.toInt().and(0xFF).toString(16).padStart(2, '0').uppercase(Locale.US)
        }
    }

    private fun hasBluetoothPermissions(): Boolean {
        // From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; earlier versions
        // need only ACCESS_FINE_LOCATION.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            ).all { permission ->
                ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
            }
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(LocationManager::class.java)
        // Before API 28, location counts as enabled when either the GPS or the network provider is
        // on.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    companion object {
        private const val LOG_TAG = "ShellyBluScanner"

        // UUID du Service Data BTHome.
        val BTHOME_SERVICE_UUID: ParcelUuid = ParcelUuid(
            UUID.fromString("0000fcd2-0000-1000-8000-00805f9b34fb")
        )

        /**
         * Builds a value for the scanFilters constructor argument. The address filter is added
         * only when checkBluetoothAddress accepts the address, which means the uppercase
         * colon-separated form; a null or malformed address is skipped. The BTHome service UUID
         * filter is always added, and Android reports a result that matches any one filter in the
         * list.
         */
        fun bthomeScanFilters(deviceAddress: String? = null): List<ScanFilter> {
            return buildList {
                if (deviceAddress != null && BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                    add(
                        ScanFilter.Builder()
                            .setDeviceAddress(deviceAddress)
                            .build()
                    )
                }

                add(
                    ScanFilter.Builder()
                        .setServiceUuid(BTHOME_SERVICE_UUID)
                        .build()
                )
            }
        }
    }
}
