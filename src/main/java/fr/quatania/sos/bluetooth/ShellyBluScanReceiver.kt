/*
 * Handles batched BLE scan results delivered through a PendingIntent broadcast, keeping only
 * BTHome advertisements from the associated button that report a button press. A scan error code
 * stops processing and instead asks the foreground service to restart BLE monitoring. For each
 * accepted result, the raw advertisement is stored first, then a lock-screen alert is attempted,
 * then the service is started with the raw fields so it can process them itself.
 */
package fr.quatania.sos.bluetooth

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import fr.quatania.sos.SosForegroundService
import fr.quatania.sos.storage.SecureDeviceStore

class ShellyBluScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0 and is treated as a normal delivery; any nonzero code ends
        // this broadcast after the restart request.
        val error = intent.getIntExtra(BluetoothLeScanner.EXTRA_ERROR_CODE, 0)
        if (error != 0) {
            Log.e("ShellyBluScanner", "Erreur scan BLE PendingIntent: $error")
            // Demande au service de premier plan de relancer la surveillance BLE.
            runCatching {
                val restart = Intent(context, SosForegroundService::class.java)
                    .setAction(SosForegroundService.ACTION_RESTART_BLU_MONITOR)
                ContextCompat.startForegroundService(context, restart)
            }.onFailure { Log.e("ShellyBluScanner", "Relance de la surveillance BLE impossible", it) }
            return
        }
        // API 33 and later use the typed getter. Older releases use the deprecated one. orEmpty
        // turns a null list into an empty one, so the loop simply does nothing.
        val results = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra(
                BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                ScanResult::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
        }).orEmpty()
        Log.d("ShellyBluScanner", "Reception PendingIntent BLE: ${results.size} resultat(s)")
        results.forEach { result ->
            val serviceData = result.scanRecord?.getServiceData(ShellyBluScanner.BTHOME_SERVICE_UUID)
                ?: return@forEach
            // Any exception while reading the device name is swallowed, and the name falls back to
            // the one in the scan record, which may also be null.
            val deviceName = runCatching { result.device.name }.getOrNull()
                ?: result.scanRecord?.deviceName
            val parsed = ShellyBluAdvertisementParser.parse(
                address = result.device.address,
                name = deviceName,
                rssi = result.rssi,
                serviceData = serviceData
            ) ?: return@forEach
            // On ne relaie et n'alerte que l'adresse associee.
            val bluetoothStore = SecureDeviceStore(context)
            val associated = bluetoothStore.bluButtonAddress
            // The match ignores case, so "aa:bb" equals "AA:BB". With no associated address
            // stored, every frame is rejected.
            if (associated.isNullOrBlank() || !parsed.address.equals(associated, ignoreCase = true)) {
                Log.w("ShellyBluScanner", "Trame BTHome ignoree: adresse non associee ${parsed.address}")
                return@forEach
            }
            // Frames without a button press are dropped only after the address check, so nothing
            // is stored or forwarded for them.
            if (parsed.buttonPress == null) return@forEach
            // Storing comes before forwarding, so the advertisement stays saved even when starting
            // the service fails below.
            bluetoothStore.savePendingBluAdvertisement(
                address = parsed.address,
                name = deviceName,
                rssi = result.rssi,
                serviceData = serviceData,
                detectedAt = parsed.detectedAt
            )
            // The log line depends on notifyOnce returning true, but the service is started either
            // way.
            if (BluButtonLockScreenAlert.notifyOnce(context, parsed)) {
                Log.i(
                    "ShellyBluScanner",
                    "Nouvel appui BTHome address=${parsed.address} press=${parsed.buttonPress} packetId=${parsed.packetId}"
                )
            }
            val serviceIntent = Intent(context, SosForegroundService::class.java)
                .setAction(SosForegroundService.ACTION_BLU_ADVERTISEMENT)
                .putExtra(SosForegroundService.EXTRA_BLU_ADDRESS, result.device.address)
                .putExtra(SosForegroundService.EXTRA_BLU_NAME, deviceName)
                .putExtra(SosForegroundService.EXTRA_BLU_RSSI, result.rssi)
                .putExtra(SosForegroundService.EXTRA_BLU_SERVICE_DATA, serviceData)
            // If startService throws, startForegroundService is tried. startError is non-null only
            // when both calls failed.
            val startError = runCatching {
                context.startService(serviceIntent)
            }.exceptionOrNull()?.let {
                // Repli sur startForegroundService si startService echoue.
                runCatching {
                    ContextCompat.startForegroundService(context, serviceIntent)
                }.exceptionOrNull()
            }
            // A failure is only logged, and the loop moves on to the next result.
            if (startError != null) {
                Log.e("ShellyBluScanner", "Impossible de transmettre l'advertisement BLE au service", startError)
            }
        }
    }
}
