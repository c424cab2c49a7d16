package fr.quatania.sos

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    lateinit var store: SecureDeviceStore
    val snackbarHostState = SnackbarHostState()
    private var associationBluScanner: ShellyBluScanner? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var onboardingPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var onboardingSettingsLauncher: ActivityResultLauncher<Intent>

    companion object

    private fun requestBackgroundLocationPermission() {
        // Background location can only be requested once precise foreground location is granted,
        // so that is asked for first and the method stops there.
        if (!hasPreciseLocationPermission()) {
            scope.launch {
                snackbarHostState.showSnackbar("Autorisez d'abord la position precise pendant l'utilisation.", duration = SnackbarDuration.Long)
            }
            onboardingPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }
        // Below Android 10 there is no separate background permission; foreground location already
        // covers it, so only the onboarding state is refreshed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            refreshPermissionOnboarding(autoShow = false)
            return
        }
        // Android 10 still shows a runtime dialog for background location; from Android 11 on it
        // must be chosen in the app's settings page.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            onboardingPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            return
        }
        scope.launch {
            snackbarHostState.showSnackbar(
                "Dans Autorisations > Localisation, choisissez Toujours autoriser.",
                duration = SnackbarDuration.Long
            )
        }
        openAppSettingsForOnboarding()
    }

    private fun requestBluetoothOnboardingPermission() {
        val missing = missingBluetoothScanPermissions()
        if (missing.isNotEmpty()) {
            onboardingPermissionLauncher.launch(missing.toTypedArray())
        } else {
            onboardingSettingsLauncher.launch(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        }
    }

    private fun requestNotificationOnboardingPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onboardingPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        } else {
            refreshPermissionOnboarding(autoShow = false)
        }
    }

    private fun requestBatteryOnboardingCheck() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            refreshPermissionOnboarding(autoShow = false)
            return
        }
        val directIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .apply { data = Uri.parse("package:$packageName") }
        // The direct exemption request can fail to launch, e.g. when no activity handles it; the
        // app settings page is the fallback.
        if (runCatching { onboardingSettingsLauncher.launch(directIntent) }.isFailure) {
            openAppSettingsForOnboarding()
        }
    }

    fun associateBluButton(advertisement: ShellyBluAdvertisement) {
        // Both checks return before anything is stored, so a rejected advertisement leaves the
        // current association untouched.
        if (!store.isShellyExternalButtonEnabled) {
            scope.launch { snackbarHostState.showSnackbar("Module Shelly non autorise par le centre") }
            return
        }
        if (advertisement.encrypted) {
            scope.launch {
                snackbarHostState.showSnackbar("Bouton chiffre: desactivez le chiffrement BTHome avant association")
            }
            return
        }
        // Scanning stops before the association is stored.
        associationBluScanner?.stop()
        setBluButtonScanning(false)
        store.bluButtonAddress = advertisement.address
        store.bluButtonName = advertisement.name
        ShellyBluPresenceTracker.record(store, advertisement)
        // Only an advertisement carrying a press sets the last packet id and action time; a
        // beacon-only one leaves them as they were.
        if (advertisement.buttonPress != null) {
            store.bluButtonLastPacketId = advertisement.packetId
            store.bluButtonLastActionAt = advertisement.detectedAt
        }
        refreshBluButtonState()
        startBluetoothMonitoringIfAssociated()
        requestShellyCompanionAssociation(advertisement.address, advertisement.name, manual = true)
        requestBluBackgroundExecutionIfNeeded()
        recordHistory("BLUETOOTH", "Bouton Bluetooth associe", advertisement.name)
        scope.launch { snackbarHostState.showSnackbar("Shelly BLU Button associe") }
    }

    fun removeBluButton() {
        // The address is read before the fields are cleared so the companion association can still
        // be removed; it may be null.
        val removedAddress = store.bluButtonAddress
        ShellyCompanionDevice.removeAssociation(this, removedAddress)
        store.bluButtonAddress = null
        store.bluButtonName = null
        store.bluButtonLastDetectedAt = 0L
        store.bluButtonBattery = null
        store.bluButtonRssi = null
        store.bluButtonLastBeaconPacketId = null
        store.bluButtonLastBeaconPacketAt = 0L
        store.bluButtonBeaconIntervalMs = null
        store.bluButtonLastPacketId = null
        store.bluButtonLastActionAt = 0L
        refreshBluButtonState()
        // startService can throw, for example when a background start is not allowed; the failure
        // is ignored and removal still completes.
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = "fr.quatania.sos.action.STOP_BLU_MONITOR"
            }
            startService(intent)
        }
        recordHistory("BLUETOOTH", "Bouton Bluetooth dissocie")
        scope.launch { snackbarHostState.showSnackbar("Bouton Bluetooth dissocie") }
    }

}
