package fr.quatania.sos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    internal lateinit var store: SecureDeviceStore
    internal val snackbarHostState = SnackbarHostState()
    /**
     * SupervisorJob keeps one failed snackbar coroutine from cancelling the others. Main
     * dispatcher because snackbar and UI state are touched from these coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val handler = Handler(Looper.getMainLooper())

    private lateinit var onboardingPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var onboardingSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>

    private var associationBluScanner: ShellyBluScanner? = null
    /**
     * Set only when a scan had to wait for a Bluetooth permission request; the scan itself is not
     * started here in that case.
     */
    private var pendingBluButtonScan = false
    internal var permissionOnboardingBypassedThisSession = false

    companion object

    internal fun startBluButtonScan() {
        if (!store.isShellyExternalButtonEnabled) {
            scope.launch { snackbarHostState.showSnackbar("Module Shelly non autorise par le centre") }
            return
        }
        val missingPermissions = missingBluetoothScanPermissions()
        if (missingPermissions.isNotEmpty()) {
            pendingBluButtonScan = true
            bluetoothPermissionLauncher.launch(missingPermissions.toTypedArray())
            return
        }
        beginBluButtonScan()
    }

    private fun beginBluButtonScan() {
        // Any earlier scanner is stopped and the result list cleared, so only one association scan
        // feeds discoveredBluButtons at a time.
        associationBluScanner?.stop()
        discoveredBluButtons = emptyList()
        val scanner = ShellyBluScanner(
            this,
            { advertisement: ShellyBluAdvertisement ->
                if (ShellyBluAdvertisementParser.isShellyBluButton(advertisement.name) || 
                    advertisement.address == bluButtonAddress) {
                    // Results are applied on the UI thread before touching the shared list and
                    // scanning flag.
                    runOnUiThread {
                        // Keeps one entry per address, newest sighting first. Example: [A seen at
                        // 5, B at 3] plus A at 9 gives [A at 9, B at 3].
                        discoveredBluButtons = (listOf(advertisement) + discoveredBluButtons.filterNot { it.address == advertisement.address })
                            .sortedByDescending { it.lastSeenElapsedRealtimeMillis }
                        bluButtonScanning = true
                    }
                }
            },
            { message: String ->
                runOnUiThread {
                    // The error callback ends the scanning state; the message is shown as is.
                    bluButtonScanning = false
                    scope.launch { 
                        snackbarHostState.showSnackbar(message)
                    }
                }
            },
        )
        associationBluScanner = scanner
        // start() reports whether scanning actually began; the 60-second stop timer is armed only
        // when it did.
        bluButtonScanning = scanner.start()
        if (bluButtonScanning) {
            scope.launch {
                snackbarHostState.showSnackbar(
                    "Scan actif pendant 60 secondes. Appuyez plusieurs fois sur le Shelly BLU Button.",
                    duration = SnackbarDuration.Long,
                )
            }
            // Stop the association scan automatically after 60 seconds.
            handler.postDelayed({ 
                // Stops whatever scanner is current when the timer fires.
                associationBluScanner?.stop()
                bluButtonScanning = false
            }, 60_000L)
        }
    }

    private fun missingBluetoothScanPermissions(): List<String> {
        // From API 31 BLE scanning needs BLUETOOTH_SCAN/CONNECT; before that, scan results require
        // fine location.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Returns only the permissions not yet granted; an empty list means scanning may start.
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    internal fun openAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    /**
     * Goes through a launcher, unlike openAppSettings, so the return from system settings can be
     * handled by the onboarding flow.
     */
    private fun openAppSettingsForOnboarding() {
        onboardingSettingsLauncher.launch(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    internal fun openPermissionOnboarding() {
        // An explicit open clears the session bypass so onboarding can show again.
        permissionOnboardingBypassedThisSession = false
        refreshPermissionOnboarding(autoShow = false)
        val firstMissing = firstMissingOnboardingStep(onboardingPermissionState)
        permissionOnboardingInitialStep = firstMissing ?: PermissionOnboardingStep.WELCOME
        // Correction mode means onboarding was completed once but a critical permission has since
        // been lost.
        permissionOnboardingCorrectionMode = onboardingPermissionState.completed && !onboardingPermissionState.criticalPermissionsGranted
        permissionOnboardingVisible = true
    }

    internal fun finishPermissionOnboarding() {
        refreshPermissionOnboarding(autoShow = false)
        // Completion is refused while any critical permission is missing; the flow reopens at the
        // first missing critical step.
        if (!onboardingPermissionState.criticalPermissionsGranted) {
            val nextStep = firstMissingCriticalOnboardingStep(onboardingPermissionState)
            permissionOnboardingInitialStep = nextStep ?: PermissionOnboardingStep.LOCATION_WHILE_IN_USE
            permissionOnboardingVisible = true
            scope.launch {
                snackbarHostState.showSnackbar(
                    "La position precise, la position Toujours autoriser et les notifications restent indispensables.",
                    duration = SnackbarDuration.Long,
                )
            }
            return
        }
        // The completed flag is persisted only after every critical permission is granted.
        permissionOnboardingPrefs.edit().putBoolean("completed", true).apply()
        onboardingPermissionState = readOnboardingPermissionState(completed = true)
        permissionOnboardingVisible = false
        permissionOnboardingCorrectionMode = false
        recordHistory(
            "SETTINGS",
            "Autorisations configurees",
            permissionHealthLabel(onboardingPermissionState),
        )
    }

    internal fun markPermissionIntroVideoSeen() {
        permissionOnboardingPrefs.edit().putBoolean("intro-video-seen", true).apply()
    }

    private fun refreshPermissionOnboarding(autoShow: Boolean) {
        val completed = permissionOnboardingPrefs.getBoolean("completed", false)
        val introVideoSeen = permissionOnboardingPrefs.getBoolean("intro-video-seen", false)
        val state = readOnboardingPermissionState(completed)
        onboardingPermissionState = state
        permissionOnboardingCorrectionMode = completed && !state.criticalPermissionsGranted
        if (permissionOnboardingVisible && state.completed && state.criticalPermissionsGranted) {
            permissionOnboardingCorrectionMode = false
        }
        // Automatic display is skipped for the rest of the session once the user bypassed it.
        if (autoShow && !permissionOnboardingBypassedThisSession && shouldShowPermissionOnboarding(state, completed)) {
            permissionOnboardingInitialStep = when {
                // On first run the intro video comes first unless it was already seen.
                !completed -> if (introVideoSeen) PermissionOnboardingStep.WELCOME else PermissionOnboardingStep.INTRO_VIDEO
                else -> firstMissingCriticalOnboardingStep(state) ?: PermissionOnboardingStep.FINISH
            }
            permissionOnboardingVisible = true
        }
    }

    private fun readOnboardingPermissionState(completed: Boolean): OnboardingPermissionState {
        val preciseLocation = hasPreciseLocationPermission()
        // Before API 29 there is no separate background-location permission, so precise foreground
        // location counts as always.
        val backgroundLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            preciseLocation
        }
        val bluetoothPermission = missingBluetoothScanPermissions().isEmpty()
        // A missing adapter or any exception while reading it counts as Bluetooth off.
        val bluetoothEnabled = runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        }.getOrDefault(false)
        // Before API 33 notifications need no runtime permission. From 33 the app-level
        // notification switch must also be on.
        val notificationsPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED &&
                NotificationManagerCompat.from(this).areNotificationsEnabled()
        } else {
            true
        }
        val batteryUnrestricted = (getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(packageName)
        return OnboardingPermissionState(
            preciseLocation,
            backgroundLocation,
            bluetoothPermission && bluetoothEnabled,
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
            notificationsPermission,
            batteryUnrestricted,
            completed,
        )
    }

    private fun shouldShowPermissionOnboarding(state: OnboardingPermissionState, completed: Boolean): Boolean {
        if (!completed) return true
        return !state.criticalPermissionsGranted
    }

    private fun hasPreciseLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    internal fun requestOnboardingPermission(step: PermissionOnboardingStep) {
        when (step) {
            // Steps without a system prompt only re-read the current permission state.
            PermissionOnboardingStep.INTRO_VIDEO -> refreshPermissionOnboarding(autoShow = false)
            PermissionOnboardingStep.WELCOME,
            PermissionOnboardingStep.FINISH -> refreshPermissionOnboarding(autoShow = false)
            PermissionOnboardingStep.LOCATION_WHILE_IN_USE -> onboardingPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            PermissionOnboardingStep.LOCATION_ALWAYS -> requestBackgroundLocationPermission()
            PermissionOnboardingStep.BLUETOOTH -> requestBluetoothOnboardingPermission()
            PermissionOnboardingStep.MICROPHONE -> onboardingPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            PermissionOnboardingStep.CAMERA -> onboardingPermissionLauncher.launch(arrayOf(Manifest.permission.CAMERA))
            PermissionOnboardingStep.NOTIFICATIONS -> requestNotificationOnboardingPermission()
            PermissionOnboardingStep.BATTERY -> requestBatteryOnboardingCheck()
        }
    }

}
