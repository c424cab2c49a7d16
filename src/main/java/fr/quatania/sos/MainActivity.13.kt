package fr.quatania.sos

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.ble.safee.SafeeCaseConnectionState
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseScanner
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    companion object {
        private const val SAFEE_CASE_SCAN_DURATION_MS = 60_000L
    }

    private var associationSafeeScanner: SafeeCaseScanner? = null
    private lateinit var bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>
    val handler = Handler(Looper.getMainLooper())
    private lateinit var safeeCaseRepository: SafeeCaseRepository
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    lateinit var snackbarHostState: SnackbarHostState
    lateinit var store: SecureDeviceStore
    private var pendingSafeeCaseScan = false

    fun configureBluButtonAction(press: ShellyButtonPress, config: BluButtonActionConfig) {
        store.setBluButtonActionConfig(press, config)
        refreshBluButtonState()
        scope.launch {
            snackbarHostState.showSnackbar("Action ${bluPressLabel(press).lowercase()} enregistree")
        }
    }

    private fun refreshSafeeCaseState() {
        safeeCaseSnapshot = safeeCaseRepository.snapshot()
    }

    fun updateSafeeCaseEnabled(enabled: Boolean) {
        // Only enabling is refused when the external button is not allowed; disabling always goes
        // through.
        if (enabled && !store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch {
                snackbarHostState.showSnackbar("Safee Case commande par le dashboard")
            }
            refreshSafeeCaseState()
            return
        }
        safeeCaseRepository.setEnabled(enabled)
        if (enabled) {
            startSafeeCaseMonitoringIfEnabled()
            recordHistory("SAFEE_CASE", "Module Safee Case active")
        } else {
            SafeeCaseForegroundService.stop(this)
            recordHistory("SAFEE_CASE", "Module Safee Case desactive")
        }
        refreshSafeeCaseState()
    }

    fun updateSafeeCaseSupervision(enabled: Boolean) {
        safeeCaseRepository.setSupervisionEnabled(enabled)
        recordHistory("SAFEE_CASE", if (enabled) "Supervision Safee activee" else "Supervision Safee desactivee")
        refreshSafeeCaseState()
    }

    fun startSafeeCaseScan() {
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch {
                snackbarHostState.showSnackbar("Safee Case non autorise par le centre")
            }
            return
        }
        val missingPermissions = missingBluetoothScanPermissions()
        if (missingPermissions.isNotEmpty()) {
            // Records that a scan was requested while permissions are being asked for.
            pendingSafeeCaseScan = true
            bluetoothPermissionLauncher.launch(missingPermissions.toTypedArray())
            return
        }
        beginSafeeCaseScan()
    }

    private fun beginSafeeCaseScan() {
        // Authorisation is checked here too, so a scan never starts while the external button is
        // disabled.
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            safeeCaseScanning = false
            return
        }
        // Stops any previous scanner so only one scan runs at a time.
        associationSafeeScanner?.stop()
        discoveredSafeeCases = emptyList()
        val scanner = SafeeCaseScanner(
            this,
            { device: SafeeCaseScanResult ->
                runOnUiThread {
                    // Computed before the list is replaced, so history records each address once
                    // per scan, as the list is cleared at scan start.
                    val isNew = discoveredSafeeCases.none { it.deviceAddress == device.deviceAddress }
                    // Replace any earlier entry for the same address with the latest result
                    val withoutCurrent = discoveredSafeeCases.filterNot { it.deviceAddress == device.deviceAddress }
                    // New result goes first, then a sort puts the strongest signal first; the
                    // stable sort keeps the newest entry ahead on equal RSSI. Example: -50, -70
                    // plus a new -60 gives -50, -60, -70.
                    discoveredSafeeCases = (listOf(device) + withoutCurrent).sortedByDescending { it.rssi }
                    safeeCaseScanning = true
                    if (isNew) {
                        recordHistory("SAFEE_CASE", "Safee Case detecte", device.deviceName)
                    }
                }
            },
            { message: String ->
                runOnUiThread {
                    safeeCaseScanning = false
                    scope.launch { snackbarHostState.showSnackbar(message) }
                }
            }
        )
        associationSafeeScanner = scanner
        safeeCaseScanning = scanner.start()
        // If start fails, the state is never set to SCANNING and no stop timer is posted.
        if (!safeeCaseScanning) return

        safeeCaseRepository.setConnectionState(SafeeCaseConnectionState.SCANNING)
        refreshSafeeCaseState()
        scope.launch {
            snackbarHostState.showSnackbar("Scan Safee actif pendant 60 secondes.", duration = SnackbarDuration.Long)
        }
        // Ends the scan after 60 s, stopping whichever scanner associationSafeeScanner holds when
        // the timer fires.
        handler.postDelayed({
            associationSafeeScanner?.stop()
            safeeCaseScanning = false
            refreshSafeeCaseState()
        }, SAFEE_CASE_SCAN_DURATION_MS)
    }
}
