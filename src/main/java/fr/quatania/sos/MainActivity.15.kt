package fr.quatania.sos

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300BleScanner
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var associationWkf300Scanner: Wkf300BleScanner? = null
    private var pendingWkf300Scan = false
    lateinit var store: SecureDeviceStore
    private lateinit var wkf300Repository: Wkf300Repository
    /**
     * SupervisorJob keeps one failed snackbar coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val handler = Handler(Looper.getMainLooper())
    val snackbarHostState = SnackbarHostState()

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.all { it }) {
                // The flag is consumed here so that only a scan request waiting on permissions is
                // resumed.
                if (pendingWkf300Scan) {
                    pendingWkf300Scan = false
                    startWkf300Scan()
                }
            } else if (pendingWkf300Scan) {
                pendingWkf300Scan = false
                scope.launch {
                    snackbarHostState.showSnackbar("Permission Bluetooth refusee")
                }
            }
        }

    companion object

    fun startWkf300Scan() {
        // The authorisation check comes before the permission check, so an unauthorised module
        // never triggers a permission prompt.
        if (!store.isWkf300ExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Module WKF300 non autorise par le centre") }
            return
        }
        val missing = missingBluetoothScanPermissions()
        if (missing.isNotEmpty()) {
            pendingWkf300Scan = true
            bluetoothPermissionLauncher.launch(missing.toTypedArray())
            return
        }
        beginWkf300Scan()
    }

    private fun beginWkf300Scan() {
        // Stops any earlier scanner so that only one scanner feeds the device list.
        associationWkf300Scanner?.stop()
        discoveredWkf300Devices = emptyList()
        val scanner = Wkf300BleScanner(
            context = this,
            onDevice = { device ->
                runOnUiThread {
                    // Checked before the list is replaced, so history records each address,
                    // namespace and prefix once per scan.
                    val exists = discoveredWkf300Devices.any {
                        it.deviceAddress == device.deviceAddress &&
                            it.namespace == device.namespace &&
                            it.instancePrefix == device.instancePrefix
                    }
                    // The latest sighting replaces any earlier entry for the same device
                    discoveredWkf300Devices = (listOf(device) + discoveredWkf300Devices.filterNot {
                        it.deviceAddress == device.deviceAddress &&
                            it.namespace == device.namespace &&
                            it.instancePrefix == device.instancePrefix
                    }).sortedByDescending { it.rssi }
                    wkf300Scanning = true
                    if (!exists) {
                        recordHistory("WKF300", "WKF300 detecte", "${device.deviceAddress} ${device.instanceId}")
                    }
                }
            },
            onError = { message ->
                runOnUiThread {
                    wkf300Scanning = false
                    scope.launch { snackbarHostState.showSnackbar(message) }
                }
            }
        )
        associationWkf300Scanner = scanner
        wkf300Scanning = scanner.start()
        if (wkf300Scanning) {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Scan WKF300 actif pendant 60 secondes. Faites un appui long.",
                    duration = SnackbarDuration.Long
                )
            }
            // Reads the field when it fires, so it stops whichever scanner is current 60 seconds
            // later.
            handler.postDelayed({
                associationWkf300Scanner?.stop()
                wkf300Scanning = false
                refreshWkf300State()
            }, 60_000L)
        }
    }

    fun associateWkf300(device: Wkf300ScanResult) {
        // Scanning stops before associating so no late sighting refills the cleared list.
        associationWkf300Scanner?.stop()
        wkf300Scanning = false
        val profile = wkf300Repository.associate(device)
        discoveredWkf300Devices = emptyList()
        refreshWkf300State()
        recordHistory("WKF300", "WKF300 associe", "${profile.deviceAddress} ${profile.namespace}")
        startWkf300MonitoringIfEnabled()
        scope.launch { snackbarHostState.showSnackbar("WKF300 associe") }
    }

    fun forgetWkf300(profileId: String) {
        wkf300Repository.forget(profileId)
        // The foreground service stops once no enabled profile remains.
        if (wkf300Repository.profiles().none { it.enabled }) {
            Wkf300BleForegroundService.stop(this)
        } else {
            startWkf300MonitoringIfEnabled()
        }
        refreshWkf300State()
        recordHistory("WKF300", "WKF300 oublie")
        scope.launch { snackbarHostState.showSnackbar("WKF300 oublie") }
    }

    fun updateWkf300ProfileEnabled(profileId: String, enabled: Boolean) {
        wkf300Repository.setProfileEnabled(profileId, enabled)
        // Monitoring runs only when the repository is enabled and at least one profile is enabled.
        if (!wkf300Repository.enabled || !wkf300Repository.profiles().any { it.enabled }) {
            Wkf300BleForegroundService.stop(this)
        } else {
            startWkf300MonitoringIfEnabled()
        }
        refreshWkf300State()
        recordHistory("WKF300", if (enabled) "WKF300 active" else "WKF300 desactive")
    }

    fun updateWkf300AjaxPanicEnabled(enabled: Boolean) {
        // Ignored without any message when the centre does not authorise the module.
        if (!store.isWkf300ExternalButtonEnabled()) return
        wkf300Repository.setAjaxPanicEnabled(enabled)
        refreshWkf300State()
        recordHistory("WKF300", if (enabled) "Envoi Ajax active" else "Envoi Ajax desactive")
    }
}
