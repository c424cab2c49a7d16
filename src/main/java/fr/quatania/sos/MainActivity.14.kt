package fr.quatania.sos

import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseScanner
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    lateinit var store: SecureDeviceStore
    val snackbarHostState = SnackbarHostState()
    private var associationSafeeScanner: SafeeCaseScanner? = null
    private lateinit var safeeCaseRepository: SafeeCaseRepository

    private lateinit var wkf300Repository: Wkf300Repository
    /**
     * SupervisorJob keeps one failed snackbar coroutine from cancelling the others; Main keeps the
     * UI state updates on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun associateSafeeCase(device: SafeeCaseScanResult) {
        // Check Centre authorization
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Safee Case non autorise par le centre") }
            return
        }
        associationSafeeScanner?.stop()
        setSafeeCaseScanning(false)
        // Associating stores the device address, so monitoring started below finds it non-blank.
        safeeCaseRepository.associate(device)
        refreshSafeeCaseState()
        recordHistory("SAFEE_CASE", "Safee Case associe", device.deviceName)
        startSafeeCaseMonitoringIfEnabled()
        scope.launch { snackbarHostState.showSnackbar("Safee Case associe") }
    }

    fun forgetSafeeCase() {
        // The service is stopped before the repository forgets the device. There is no
        // authorization check here, so forgetting works even when the centre has withdrawn the
        // Safee Case.
        SafeeCaseForegroundService.stop(this)
        associationSafeeScanner?.stop()
        setSafeeCaseScanning(false)
        safeeCaseRepository.forget()
        setDiscoveredSafeeCases(emptyList())
        refreshSafeeCaseState()
        recordHistory("SAFEE_CASE", "Safee Case oublie")
        scope.launch { snackbarHostState.showSnackbar("Safee Case oublie") }
    }

    fun testSafeeCaseTrigger() {
        // Check Centre authorization
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Safee Case non autorise par le centre") }
            return
        }
        // Check if app is activated
        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application d'abord") }
            return
        }
        SafeeCaseForegroundService.testTrigger(this)
    }

    private fun startSafeeCaseMonitoringIfEnabled() {
        // Check Centre authorization before starting
        if (!store.isSafeeCaseExternalButtonEnabled()) return
        if (safeeCaseRepository.enabled && !safeeCaseRepository.deviceAddress.isNullOrBlank()) {
            // A failure to start the service goes to the session status instead of propagating.
            runCatching { SafeeCaseForegroundService.start(this) }
                .onFailure { setSessionStatus("Surveillance Safee indisponible: ${it.message}") }
        }
    }

    private fun refreshWkf300State() {
        setWkf300Snapshot(wkf300Repository.snapshot())
    }

    private fun updateWkf300Enabled(enabled: Boolean) {
        // Check Centre authorization before enabling WKF300
        if (enabled && !store.isWkf300ExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Module WKF300 non autorise par le centre") }
            return
        }
        // WKF300 cannot be disabled by user, only by Centre
        if (!enabled && store.isWkf300ExternalButtonEnabled()) {
            // User tried to disable but Centre authorized it - keep enabled
            wkf300Repository.setEnabled(true)
            refreshWkf300State()
            scope.launch { snackbarHostState.showSnackbar("WKF300 commande par le dashboard") }
            return
        }
        // Reached only when enabling with centre authorization, or disabling after the centre has
        // withdrawn it.
        wkf300Repository.setEnabled(enabled)
        if (enabled) {
            startWkf300MonitoringIfEnabled()
            recordHistory("WKF300", "Module WKF300 active")
        } else {
            Wkf300BleForegroundService.stop(this)
            recordHistory("WKF300", "Module WKF300 desactive")
        }
        refreshWkf300State()
    }

    companion object
}
