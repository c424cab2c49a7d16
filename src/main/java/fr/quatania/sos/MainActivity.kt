/*
 * Drives the app's single screen. Every value the Compose UI shows is snapshot state, restored
 * from SecureDeviceStore in onCreate and onResume and updated by MobileInteractionBus listeners
 * that background services call. User actions run as main-thread coroutines against SosApi or
 * ProtectionWorkflow. The live stream, SOS and escort tracking and button monitoring are handed to
 * the foreground services through intents. A 15-second status loop and a 30-second center check
 * run while the activity is resumed. Help, escort and SOS progress is persisted around each server
 * step, so resumeHelpFlow and resumeProtectionState can pick it up after the activity is
 * recreated.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.companion.AssociationInfo
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import fr.quatania.sos.ble.safee.SafeeCaseConnectionState
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseScanner
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300BleScanner
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyBluAdvertisementParser
import fr.quatania.sos.bluetooth.ShellyBluPresenceTracker
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.bluetooth.ShellyCompanionDevice
import fr.quatania.sos.location.CriticalLocationFix
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.location.GpsReliability
import fr.quatania.sos.network.AccountCapabilities
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.network.SafeZone
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.completeEscort
import fr.quatania.sos.network.respondEscortCheckIn
import fr.quatania.sos.network.sendEscortHeartbeat
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import fr.quatania.sos.webrtc.isLikelyEmulator
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Most members read or write store, so they assume onCreate has already run. The freshness
 * runnable, onResume, the reachability check and the companion scheduler test store.isInitialized
 * before using it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any other step reads it, then kept for the life of the instance.
     * Every API helper below takes its base URL, token and device id from it.
     */
    internal lateinit var store: SecureDeviceStore
    private lateinit var safeeCaseRepository: SafeeCaseRepository
    private lateinit var wkf300Repository: Wkf300Repository
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings.
     * Dispatchers.Main means every launched block, including its state writes and showSnackbar
     * calls, runs on the UI thread unless it switches context, as importProfilePhoto does for
     * decoding.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Carries the 60-second scan timeouts, the delayed companion request and the posted
     * connectivity refresh. onDestroy and markAsSafe clear everything queued on it at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Kept apart from handler so onPause can drop the freshness loop without touching scan
     * timeouts or other tasks queued on handler.
     */
    private val statusHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a BLU scan had to wait for Bluetooth permissions. bluetoothPermissionLauncher reads
     * and clears it together with pendingSafeeCaseScan and pendingWkf300Scan.
     */
    private var pendingBluButtonScan = false
    /**
     * Each association scanner is replaced when its scan restarts. It is stopped by the 60-second
     * timeout, by association or in onDestroy, and stays null until the first scan of that kind.
     */
    private var associationBluScanner: ShellyBluScanner? = null
    private var associationWkf300Scanner: Wkf300BleScanner? = null
    private var associationSafeeScanner: SafeeCaseScanner? = null
    private var pendingWkf300Scan = false
    private var pendingSafeeCaseScan = false
    /**
     * Address and name handed to the companion request. They are kept until the chooser returns,
     * so a result whose extras carry no address can still be matched against the stored button.
     */
    private var pendingCompanionAssociationAddress: String? = null
    private var pendingCompanionAssociationName: String? = null
    /**
     * The chooser flag stops a second chooser from opening when the system calls back twice. The
     * in-progress flag stops a second association request. The result, failure and finish paths
     * reset both.
     */
    private var companionAssociationChooserPending = false
    private var companionAssociationInProgress = false
    /**
     * Set once the delayed companion request has been queued, so repeated onResume calls in the
     * same activity instance do not queue it again.
     */
    private var companionUpgradeScheduled = false
    /**
     * The counters hold consecutive successes or failures of the reachability check, and each
     * result resets the opposite counter. During an escort two in a row are needed before
     * centerReachable changes.
     */
    private var centerReachabilityJob: Job? = null
    private var centerReachabilityFailures = 0
    private var centerReachabilitySuccesses = 0
    /**
     * Snapshot list of recent distinct positions. updateCurrentLocation appends to it and trims it
     * to 40 entries.
     */
    private val locationTrail = mutableStateListOf<LocationTrailPoint>()

    /**
     * Set by skipPermissionOnboarding and cleared by openPermissionOnboarding; while set,
     * auto-show does not reopen the onboarding. It lives only in memory, so a new activity
     * instance starts with it false.
     */
    private var permissionOnboardingBypassedThisSession = false
    /**
     * The two registration flags make the register calls idempotent and let onDestroy unregister
     * only what was actually registered.
     */
    private var connectivityCallbackRegistered = false
    /**
     * True between onResume and onPause. It keeps the freshness loop rescheduling and gates the
     * WKF300 listener's live start.
     */
    private var activityResumed = false

    // --- Client notifications auto-refresh -------------------------------
    private var notificationRefreshJob: kotlinx.coroutines.Job? = null
    private var locationReceiverRegistered = false
    /**
     * Elapsed-realtime time of the last fix passed to updateCurrentLocation. Zero means no fix
     * yet, which refreshGpsAvailability treats as not recent.
     */
    private var lastLocationFixAtElapsedRealtime = 0L

    /**
     * Event id and elapsed time of the last live start. startLiveStream uses them to skip repeats
     * for the same event within LIVE_START_RETRY_MS, and clearHelpFlow resets both.
     */
    private var lastLiveStartEventId: String? = null
    private var lastLiveStartAttemptAt: Long = 0L
    /**
     * A live start that had to wait for camera and microphone permissions.
     * onRequestPermissionsResult runs it once they are granted.
     */
    private var pendingLiveStart: PendingLiveStart? = null
    /**
     * helpRequestJob carries the outgoing help request and helpStatusJob the status poll.
     * clearHelpFlow and onDestroy cancel both.
     */
    private var helpRequestJob: kotlinx.coroutines.Job? = null
    private var helpStatusJob: kotlinx.coroutines.Job? = null
    /**
     * Chat list shown by the UI. An entry is added only when no message with the same id is
     * present, and clearLocalAccount empties the list.
     */
    internal val chatMessages = mutableStateListOf<MobileChatMessage>()
    internal val snackbarHostState = SnackbarHostState()
    /**
     * Plain shared preferences, separate from the secure store, holding only the
     * onboarding-completed and intro-video-seen flags.
     */
    private val permissionOnboardingPrefs by lazy {
        getSharedPreferences(PERMISSION_ONBOARDING_PREFS, MODE_PRIVATE)
    }
    /**
     * The lazy delegates defer the location and system clients until first use, which is
     * onCreate's monitoring setup and first location refresh.
     */
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val criticalLocation by lazy { CriticalLocationManager.get(this) }
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    private val locationManager by lazy { getSystemService(LocationManager::class.java) }

    /**
     * Every callback re-reads connectivity from the system instead of using the network it was
     * given, and restarts center reachability monitoring. Losing one network does not mean the
     * device is offline.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkChanged()
        override fun onLost(network: Network) = onNetworkChanged()
        override fun onUnavailable() = onNetworkChanged()
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) = onNetworkChanged()

        // Callbacks arrive on a ConnectivityManager thread, so refreshConnectivityFromSystem posts
        // its work to the main handler. The reachability start does nothing while a check loop is
        // already running.
        private fun onNetworkChanged() {
            refreshConnectivityFromSystem()
            startCenterReachabilityMonitoring()
        }
    }

    /**
     * Fires on location provider changes, or mode changes where registered. Once location services
     * are back on, it asks for a fresh fix, because refreshGpsAvailability alone cannot report GPS
     * as available without a recent fix.
     */
    private val locationProvidersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshGpsAvailability()
            if (isLocationServiceEnabled()) {
                refreshCurrentLocation()
            }
        }
    }

    // Re-checks GPS availability and, while the activity is in the foreground, the external
    // button states; reschedules itself every 15 seconds while resumed.
    private val statusFreshnessRunnable = object : Runnable {
        override fun run() {
            refreshGpsAvailability()
            // Button states come from the store, which the BLE services write in the background.
            // They are re-read only while the screen is visible.
            if (activityResumed && this@MainActivity::store.isInitialized) {
                refreshBluButtonState()
                refreshSafeeCaseState()
                refreshWkf300State()
            }
            // Posting this same instance keeps at most one pending run; the loop ends after
            // onPause clears the flag and removes it from statusHandler.
            if (activityResumed) {
                statusHandler.postDelayed(this, STATUS_FRESHNESS_INTERVAL_MS)
            }
        }
    }

    /**
     * The scanner returns null contents when the user backs out, and in that case nothing happens.
     */
    internal val activationScanLauncher = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::activateFromPayload)
    }

    /**
     * A null Uri means the picker was cancelled, and it is ignored.
     */
    internal val profileGalleryLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let(::importProfilePhoto)
        }

    /**
     * A null bitmap means the camera preview was cancelled, and it is ignored.
     */
    internal val profileCameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            bitmap?.let(::saveAndUploadProfilePhoto)
        }

    /**
     * The per-permission results are ignored. refreshPermissionOnboarding re-reads the granted
     * state from the system, which also covers changes the user made elsewhere.
     */
    private val onboardingPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            refreshPermissionOnboarding(autoShow = false)
        }

    /**
     * Used for settings screens. Whatever the result code, the onboarding state is re-read on
     * return.
     */
    private val onboardingSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshPermissionOnboarding(autoShow = false)
        }

    private val bluetoothPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // All three pending flags are read and cleared before acting. One permission dialog
            // can therefore resume several waiting scans, and none of them resumes twice.
            val shouldResumeBluScan = pendingBluButtonScan
            val shouldResumeSafeeScan = pendingSafeeCaseScan
            val shouldResumeWkf300Scan = pendingWkf300Scan
            pendingBluButtonScan = false
            pendingSafeeCaseScan = false
            pendingWkf300Scan = false
            if (!shouldResumeBluScan && !shouldResumeSafeeScan && !shouldResumeWkf300Scan) return@registerForActivityResult
            // The scans resume only if every required permission is now granted. Otherwise each
            // waiting scan's flag is switched off and one snackbar explains the denial.
            if (missingBluetoothScanPermissions().isEmpty()) {
                if (shouldResumeBluScan) beginBluButtonScan()
                if (shouldResumeSafeeScan) beginSafeeCaseScan()
                // startWkf300Scan checks again that the centre allows the WKF300 before scanning.
                if (shouldResumeWkf300Scan) startWkf300Scan()
            } else {
                if (shouldResumeBluScan) bluButtonScanning = false
                if (shouldResumeSafeeScan) safeeCaseScanning = false
                if (shouldResumeWkf300Scan) wkf300Scanning = false
                scope.launch { showBluetoothPermissionSnackbar(this@MainActivity) }
            }
        }

    private val companionAssociationLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            companionAssociationChooserPending = false
            companionAssociationInProgress = false
            if (result.resultCode == RESULT_OK) {
                // The address reported by the system takes precedence. The remembered request
                // address is used when the extras carry none or cannot be read.
                val associationAddress = extractCompanionAssociationAddress(result.data)
                    ?: pendingCompanionAssociationAddress
                finishShellyCompanionAssociation(associationAddress)
            } else {
                scope.launch { showCompanionAssociationSnackbar(this@MainActivity) }
            }
            pendingCompanionAssociationAddress = null
            pendingCompanionAssociationName = null
        }

    /**
     * Each UI value follows the same pattern: a private MutableState read by Compose, plus a
     * property that forwards to it. Properties with a private setter can only be changed by this
     * class; the others can also be changed by UI code in the package.
     */
    private val sessionStatusState = mutableStateOf<String?>(null)
    internal var sessionStatus: String?
        get() = sessionStatusState.value
        set(value) {
            sessionStatusState.value = value
        }

    private val gpsStatusState = mutableStateOf<String?>(null)
    internal var gpsStatus: String?
        get() = gpsStatusState.value
        set(value) {
            gpsStatusState.value = value
        }

    private val currentLatitudeState = mutableStateOf<Double?>(null)
    internal var currentLatitude: Double?
        get() = currentLatitudeState.value
        private set(value) {
            currentLatitudeState.value = value
        }

    private val currentLongitudeState = mutableStateOf<Double?>(null)
    internal var currentLongitude: Double?
        get() = currentLongitudeState.value
        private set(value) {
            currentLongitudeState.value = value
        }

    private val currentAccuracyState = mutableStateOf<Float?>(null)
    internal var currentAccuracy: Float?
        get() = currentAccuracyState.value
        private set(value) {
            currentAccuracyState.value = value
        }

    private val currentSpeedState = mutableStateOf<Float?>(null)
    private var currentSpeed: Float?
        get() = currentSpeedState.value
        set(value) {
            currentSpeedState.value = value
        }

    /**
     * Reflects the system's validated internet state and is written only through
     * refreshConnectivityFromSystem.
     */
    private val networkConnectedState = mutableStateOf(false)
    internal var networkConnected: Boolean
        get() = networkConnectedState.value
        private set(value) {
            networkConnectedState.value = value
        }

    /**
     * Written by the reachability loop. The connectivity refresh also sets it false when the
     * device is offline outside an escort.
     */
    private val centerReachableState = mutableStateOf(false)
    internal var centerReachable: Boolean
        get() = centerReachableState.value
        private set(value) {
            centerReachableState.value = value
        }

    /**
     * True only when location services are on and a fix is younger than GPS_FIX_FRESHNESS_MS. The
     * location callbacks also set it false when they fail or get a stale fix.
     */
    private val gpsAvailableState = mutableStateOf(false)
    internal var gpsAvailable: Boolean
        get() = gpsAvailableState.value
        private set(value) {
            gpsAvailableState.value = value
        }

    /**
     * All three capabilities start false, until the server answers.
     */
    private val accountCapabilitiesState = mutableStateOf(AccountCapabilities(false, false, false))

    internal var accountCapabilities: AccountCapabilities
        get() = accountCapabilitiesState.value
        set(value) {
            accountCapabilitiesState.value = value
        }

    private val showAccountDialogState = mutableStateOf(false)
    internal var showAccountDialog: Boolean
        get() = showAccountDialogState.value
        set(value) {
            showAccountDialogState.value = value
        }

    private val showAccountLogoutState = mutableStateOf(false)
    internal var showAccountLogout: Boolean
        get() = showAccountLogoutState.value
        set(value) {
            showAccountLogoutState.value = value
        }

    /**
     * Guards logoutMobileAccount against a second concurrent run and is reset in its finally
     * block.
     */
    private val accountLogoutInProgressState = mutableStateOf(false)
    internal var accountLogoutInProgress: Boolean
        get() = accountLogoutInProgressState.value
        private set(value) {
            accountLogoutInProgressState.value = value
        }

    /**
     * Restored from the store in onCreate. The setter is private, so changes go through
     * updateSpeakerphoneEnabled, which also informs SosForegroundService; the silent-mode flag
     * below works the same way.
     */
    private val speakerphoneEnabledState = mutableStateOf(true)
    internal var speakerphoneEnabled: Boolean
        get() = speakerphoneEnabledState.value
        private set(value) {
            speakerphoneEnabledState.value = value
        }

    private val appSilentModeEnabledState = mutableStateOf(false)
    internal var appSilentModeEnabled: Boolean
        get() = appSilentModeEnabledState.value
        private set(value) {
            appSilentModeEnabledState.value = value
        }

    /**
     * Null until the stored JSON parses. runMobileSiaTransmissionTest and the SOS fallback read
     * the store again when it is null.
     */
    private val mobileSiaConfigState = mutableStateOf<MobileSiaConfig?>(null)
    internal var mobileSiaConfig: MobileSiaConfig?
        get() = mobileSiaConfigState.value
        set(value) {
            mobileSiaConfigState.value = value
        }

    private val mobileSiaLastResultState = mutableStateOf<MobileSiaSendResult?>(null)
    internal var mobileSiaLastResult: MobileSiaSendResult?
        get() = mobileSiaLastResultState.value
        set(value) {
            mobileSiaLastResultState.value = value
        }

    /**
     * Set by the bus speak listener and cleared by answerCanSpeak.
     */
    private val pendingSpeakRequestState = mutableStateOf<SpeakRequest?>(null)
    internal var pendingSpeakRequest: SpeakRequest?
        get() = pendingSpeakRequestState.value
        private set(value) {
            pendingSpeakRequestState.value = value
        }

    private val chatOpenState = mutableStateOf(false)
    internal var chatOpen: Boolean
        get() = chatOpenState.value
        set(value) {
            chatOpenState.value = value
        }

    /**
     * Non-null while an escort runs. Connectivity handling and the reachability loop use different
     * rules while it is set.
     */
    private val activeEscortIdState = mutableStateOf<String?>(null)
    internal var activeEscortId: String?
        get() = activeEscortIdState.value
        private set(value) {
            activeEscortIdState.value = value
        }

    private val escortDestinationTypeState = mutableStateOf<String?>(null)
    internal var escortDestinationType: String?
        get() = escortDestinationTypeState.value
        private set(value) {
            escortDestinationTypeState.value = value
        }

    private val escortDestinationLabelState = mutableStateOf<String?>(null)
    internal var escortDestinationLabel: String?
        get() = escortDestinationLabelState.value
        private set(value) {
            escortDestinationLabelState.value = value
        }

    private val escortDestinationAddressState = mutableStateOf<String?>(null)
    internal var escortDestinationAddress: String?
        get() = escortDestinationAddressState.value
        private set(value) {
            escortDestinationAddressState.value = value
        }

    private val escortDestinationLatState = mutableStateOf<Double?>(null)
    internal var escortDestinationLat: Double?
        get() = escortDestinationLatState.value
        private set(value) {
            escortDestinationLatState.value = value
        }

    private val escortDestinationLngState = mutableStateOf<Double?>(null)
    internal var escortDestinationLng: Double?
        get() = escortDestinationLngState.value
        private set(value) {
            escortDestinationLngState.value = value
        }

    private val escortEstimatedArrivalAtState = mutableStateOf<String?>(null)
    internal var escortEstimatedArrivalAt: String?
        get() = escortEstimatedArrivalAtState.value
        private set(value) {
            escortEstimatedArrivalAtState.value = value
        }

    private val escortSafetyDeadlineAtState = mutableStateOf<String?>(null)
    internal var escortSafetyDeadlineAt: String?
        get() = escortSafetyDeadlineAtState.value
        private set(value) {
            escortSafetyDeadlineAtState.value = value
        }

    private val escortDistanceMetersState = mutableIntStateOf(0)
    internal var escortDistanceMeters: Int
        get() = escortDistanceMetersState.intValue
        private set(value) {
            escortDistanceMetersState.intValue = value
        }

    private val escortSafetyMarginMinutesState = mutableIntStateOf(0)
    internal var escortSafetyMarginMinutes: Int
        get() = escortSafetyMarginMinutesState.intValue
        private set(value) {
            escortSafetyMarginMinutesState.intValue = value
        }

    /**
     * The defaults match the values resumeProtectionState writes back when it clears a stale
     * escort.
     */
    private val escortTransportModeState = mutableStateOf<String?>("AUTO_UNKNOWN")
    internal var escortTransportMode: String?
        get() = escortTransportModeState.value
        private set(value) {
            escortTransportModeState.value = value
        }

    private val escortRiskScoreState = mutableIntStateOf(0)
    internal var escortRiskScore: Int
        get() = escortRiskScoreState.intValue
        private set(value) {
            escortRiskScoreState.intValue = value
        }

    private val escortRiskLevelState = mutableStateOf<String?>("NORMAL")
    internal var escortRiskLevel: String?
        get() = escortRiskLevelState.value
        private set(value) {
            escortRiskLevelState.value = value
        }

    private val escortCheckInRequiredState = mutableStateOf(false)
    internal var escortCheckInRequired: Boolean
        get() = escortCheckInRequiredState.value
        private set(value) {
            escortCheckInRequiredState.value = value
        }

    /**
     * Epoch milliseconds of the escort start, or 0 when there is none.
     */
    private val escortStartedAtState = mutableStateOf(0L)
    internal var escortStartedAt: Long
        get() = escortStartedAtState.value
        private set(value) {
            escortStartedAtState.value = value
        }

    private val escortCompletionSummaryState = mutableStateOf<EscortCompletionSummary?>(null)
    internal var escortCompletionSummary: EscortCompletionSummary?
        get() = escortCompletionSummaryState.value
        private set(value) {
            escortCompletionSummaryState.value = value
        }

    private val escortConnectivityLostState = mutableStateOf(false)
    internal var escortConnectivityLost: Boolean
        get() = escortConnectivityLostState.value
        private set(value) {
            escortConnectivityLostState.value = value
        }

    private val escortCompletionInProgressState = mutableStateOf(false)
    internal var escortCompletionInProgress: Boolean
        get() = escortCompletionInProgressState.value
        private set(value) {
            escortCompletionInProgressState.value = value
        }

    /**
     * Null when no escort start is running. startEscort refuses a second start while this is
     * LOCATING or CONFIRMING.
     */
    private val escortStartStageState = mutableStateOf<EscortStartStage?>(null)
    internal var escortStartStage: EscortStartStage?
        get() = escortStartStageState.value
        private set(value) {
            escortStartStageState.value = value
        }

    /**
     * True while a screen SOS is being sent. The BLU, Safee and WKF300 listeners also clear it
     * when their SOS is reported.
     */
    private val sosRequestInProgressState = mutableStateOf(false)
    private var sosRequestInProgress: Boolean
        get() = sosRequestInProgressState.value
        set(value) {
            sosRequestInProgressState.value = value
        }

    /**
     * A counter the UI watches. Each increment, made when a Bluetooth device reports an SOS, is a
     * fresh request for the screen to return to home, even if the previous request was identical.
     */
    private val homeFocusRequestState = mutableIntStateOf(0)
    internal var homeFocusRequest: Int
        get() = homeFocusRequestState.intValue
        private set(value) {
            homeFocusRequestState.intValue = value
        }

    /**
     * Mirrored into the store by persistHelpFlow and clearHelpFlow, so resumeHelpFlow can restore
     * it.
     */
    private val helpFlowStateState = mutableStateOf(HelpFlowState.NORMAL)
    internal var helpFlowState: HelpFlowState
        get() = helpFlowStateState.value
        private set(value) {
            helpFlowStateState.value = value
        }

    private val helpFlowStartedAtState = mutableStateOf(0L)
    internal var helpFlowStartedAt: Long
        get() = helpFlowStartedAtState.value
        private set(value) {
            helpFlowStartedAtState.value = value
        }

    /**
     * Shows that the center has not acknowledged the request within HELP_ACK_TIMEOUT_MS, or that
     * polling has been failing past that time.
     */
    private val helpConnectionRetryingState = mutableStateOf(false)
    internal var helpConnectionRetrying: Boolean
        get() = helpConnectionRetryingState.value
        set(value) {
            helpConnectionRetryingState.value = value
        }

    private val escortFavoritesState = mutableStateOf<List<EscortFavoriteAddress>>(emptyList())
    internal var escortFavorites: List<EscortFavoriteAddress>
        get() = escortFavoritesState.value
        private set(value) {
            escortFavoritesState.value = value
        }

    /**
     * The button fields are copies of store values. refreshBluButtonState re-reads them after
     * every change made to the store.
     */
    private val bluButtonAddressState = mutableStateOf<String?>(null)
    internal var bluButtonAddress: String?
        get() = bluButtonAddressState.value
        private set(value) {
            bluButtonAddressState.value = value
        }

    private val bluButtonNameState = mutableStateOf<String?>(null)
    internal var bluButtonName: String?
        get() = bluButtonNameState.value
        private set(value) {
            bluButtonNameState.value = value
        }

    private val externalButtonModeState = mutableStateOf<String?>("shelly")
    internal var externalButtonMode: String?
        get() = externalButtonModeState.value
        set(value) {
            externalButtonModeState.value = value
        }

    private val mobileAppModeState = mutableStateOf<String?>("full")
    internal var mobileAppMode: String?
        get() = mobileAppModeState.value
        set(value) {
            mobileAppModeState.value = value
        }

    /**
     * Holds one entry per ShellyButtonPress value, read from the store by refreshBluButtonState.
     */
    private val bluButtonActionConfigsState = mutableStateOf<Map<ShellyButtonPress, BluButtonActionConfig>?>(emptyMap())
    internal var bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?
        get() = bluButtonActionConfigsState.value
        private set(value) {
            bluButtonActionConfigsState.value = value
        }

    private val bluButtonLastDetectedAtState = mutableStateOf(0L)
    internal var bluButtonLastDetectedAt: Long
        get() = bluButtonLastDetectedAtState.value
        private set(value) {
            bluButtonLastDetectedAtState.value = value
        }

    private val bluButtonBatteryState = mutableStateOf<Int?>(null)
    internal var bluButtonBattery: Int?
        get() = bluButtonBatteryState.value
        private set(value) {
            bluButtonBatteryState.value = value
        }

    private val bluButtonRssiState = mutableStateOf<Int?>(null)
    internal var bluButtonRssi: Int?
        get() = bluButtonRssiState.value
        private set(value) {
            bluButtonRssiState.value = value
        }

    private val bluButtonScanningState = mutableStateOf(false)
    internal var bluButtonScanning: Boolean
        get() = bluButtonScanningState.value
        private set(value) {
            bluButtonScanningState.value = value
        }

    private val discoveredBluButtonsState = mutableStateOf<List<ShellyBluAdvertisement>>(emptyList())
    internal var discoveredBluButtons: List<ShellyBluAdvertisement>
        get() = discoveredBluButtonsState.value
        private set(value) {
            discoveredBluButtonsState.value = value
        }

    /**
     * Starts as a default snapshot rather than null, so the UI has a value before
     * refreshSafeeCaseState runs in onCreate; the WKF300 snapshot below works the same way.
     */
    private val safeeCaseSnapshotState = mutableStateOf<SafeeCaseSnapshot?>(SafeeCaseSnapshot())
    internal var safeeCaseSnapshot: SafeeCaseSnapshot?
        get() = safeeCaseSnapshotState.value
        private set(value) {
            safeeCaseSnapshotState.value = value
        }

    private val safeeCaseScanningState = mutableStateOf(false)
    internal var safeeCaseScanning: Boolean
        get() = safeeCaseScanningState.value
        private set(value) {
            safeeCaseScanningState.value = value
        }

    private val discoveredSafeeCasesState = mutableStateOf<List<SafeeCaseScanResult>>(emptyList())
    internal var discoveredSafeeCases: List<SafeeCaseScanResult>
        get() = discoveredSafeeCasesState.value
        private set(value) {
            discoveredSafeeCasesState.value = value
        }

    private val wkf300SnapshotState = mutableStateOf<Wkf300Snapshot?>(Wkf300Snapshot())
    internal var wkf300Snapshot: Wkf300Snapshot?
        get() = wkf300SnapshotState.value
        private set(value) {
            wkf300SnapshotState.value = value
        }

    private val wkf300ScanningState = mutableStateOf(false)
    internal var wkf300Scanning: Boolean
        get() = wkf300ScanningState.value
        private set(value) {
            wkf300ScanningState.value = value
        }

    private val discoveredWkf300DevicesState = mutableStateOf<List<Wkf300ScanResult>>(emptyList())
    internal var discoveredWkf300Devices: List<Wkf300ScanResult>
        get() = discoveredWkf300DevicesState.value
        private set(value) {
            discoveredWkf300DevicesState.value = value
        }

    /**
     * Holds the wall-clock time of the last safety-prompt intent. A new value on every intent lets
     * the UI react even to repeated prompts.
     */
    private val bluSafetyPromptRequestState = mutableStateOf(0L)
    internal var bluSafetyPromptRequest: Long
        get() = bluSafetyPromptRequestState.value
        private set(value) {
            bluSafetyPromptRequestState.value = value
        }

    private val historyEntriesState = mutableStateOf<List<AppHistoryEntry>>(emptyList())
    internal var historyEntries: List<AppHistoryEntry>
        get() = historyEntriesState.value
        private set(value) {
            historyEntriesState.value = value
        }

    /**
     * Incremented whenever the photo file changes or is deleted, so the UI reloads the image
     * although the file path stays the same.
     */
    private val profilePhotoVersionState = mutableIntStateOf(0)
    internal var profilePhotoVersion: Int
        get() = profilePhotoVersionState.intValue
        set(value) {
            profilePhotoVersionState.intValue = value
        }

    /**
     * Replaced only by refreshClientNotifications. It is emptied on logout or when the device is
     * not activated.
     */
    internal var clientNotifications by mutableStateOf<List<MobileNotification>>(emptyList())
        private set

    /**
     * Raw JSON of the contact list, "[]" when nothing is stored.
     */
    internal var emergencyContacts by mutableStateOf("[]")

    internal var safeZones by mutableStateOf<List<SafeZone>>(emptyList())

    internal var safeZonesSyncing by mutableStateOf(false)
        private set

    /**
     * Current onboarding snapshot. The three states below decide whether the onboarding UI opens,
     * at which step, and in which mode.
     */
    internal var onboardingPermissionState by mutableStateOf(OnboardingPermissionState())
        private set

    internal var permissionOnboardingVisible by mutableStateOf(false)

    internal var permissionOnboardingInitialStep by mutableStateOf(PermissionOnboardingStep.WELCOME)
        private set

    internal var permissionOnboardingCorrectionMode by mutableStateOf(false)
        private set

    /**
     * Handles only requests sent by ensurePermissions. After re-reading onboarding state, a live
     * start that waited for permissions runs now; if permissions are still missing, a status line
     * and a long snackbar explain it.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != PERMISSIONS_REQUEST_CODE) return
        refreshPermissionOnboarding(autoShow = false)
        val pending = pendingLiveStart ?: return
        if (hasMediaPermissions()) {
            pendingLiveStart = null
            startLiveStream(pending.eventId, pending.sirenSource)
        } else {
            sessionStatus = "Camera et micro requis pour le live"
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Autorisez la camera et le micro pour transmettre le live au centre.",
                    duration = SnackbarDuration.Long,
                )
            }
        }
    }

    /**
     * Order matters here. The store must exist before anything reads it, monitoring is registered
     * before the first connectivity and GPS reads, and every bus listener is installed before the
     * UI and the resume steps that may trigger them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileWebRtcSession.prewarm(applicationContext)
        // Lets the activity show over the lock screen and turn the screen on when a button press
        // or WKF300 intent opens it.
        configureLockScreenPresentation()
        store = SecureDeviceStore(this)
        emergencyContacts = store.emergencyContacts ?: "[]"
        safeeCaseRepository = SafeeCaseRepository(this)
        wkf300Repository = Wkf300Repository(this)
        registerConnectivityMonitoring()
        registerLocationProviderMonitoring()
        refreshConnectivityFromSystem()
        refreshGpsAvailability()
        // The launch intent is handled before escort fields are restored; its WKF300 branch needs
        // only the store.
        handleLaunchIntent(intent)
        activeEscortId = store.activeEscortId
        escortDestinationType = store.escortDestinationType
        escortDestinationLabel = store.escortDestinationLabel
        escortDestinationAddress = store.escortDestinationAddress
        escortDestinationLat = store.escortDestinationLat
        escortDestinationLng = store.escortDestinationLng
        escortEstimatedArrivalAt = store.escortEstimatedArrivalAt
        escortSafetyDeadlineAt = store.escortSafetyDeadlineAt
        escortDistanceMeters = store.escortDistanceMeters
        escortSafetyMarginMinutes = store.escortSafetyMarginMinutes
        escortTransportMode = store.escortTransportMode
        escortRiskScore = store.escortRiskScore
        escortRiskLevel = store.escortRiskLevel
        escortStartedAt = store.escortStartedAt
        escortCompletionSummary = parseEscortCompletionSummary(store.escortCompletionSummaryJson)
        escortFavorites = parseEscortFavorites(store.escortFavoriteAddresses)
        refreshBluButtonState()
        refreshSafeeCaseState()
        refreshWkf300State()
        historyEntries = readAppHistory(store)
        helpFlowState = store.helpFlowState
        helpFlowStartedAt = store.helpFlowStartedAt
        speakerphoneEnabled = store.speakerphoneEnabled
        appSilentModeEnabled = store.appSilentModeEnabled
        // Restore the persisted SIA config and last send result.
        mobileSiaConfig = MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
        // The speak request becomes pending state. answerCanSpeak clears it and tells the bus.
        MobileInteractionBus.speakListener = { pendingSpeakRequest = it }
        // Any update with open set or with a message opens the chat. A message whose id is already
        // listed is not added again, so a repeated delivery does not duplicate it.
        MobileInteractionBus.chatListener = { update ->
            if (update.open) chatOpen = true
            update.message?.let { message ->
                chatOpen = true
                if (chatMessages.none { it.id == message.id }) {
                    chatMessages.add(message)
                }
            }
        }
        // The current snackbar is dismissed before the connectivity one is shown, so the newest
        // state appears at once instead of queuing behind an older message.
        MobileInteractionBus.escortConnectivityListener = { update ->
            escortConnectivityLost = update.lost
            sessionStatus = if (update.lost) {
                update.message
            } else {
                "Retour securise actif"
            }
            snackbarHostState.currentSnackbarData?.dismiss()
            scope.launch {
                showEscortConnectivitySnackbar(update)
            }
        }
        MobileInteractionBus.siaFallbackListener = { update ->
            // Show the SIA fallback status and refresh the stored result and history.
            sessionStatus = update.message
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
            historyEntries = readAppHistory(store)
            snackbarHostState.currentSnackbarData?.dismiss()
            scope.launch {
                showSiaFallbackSnackbar(update)
            }
        }
        // The timeout opens the chat, and the update is cleared from the bus once it has been
        // handled.
        MobileInteractionBus.escortTimeoutListener = { update ->
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            chatOpen = true
            scope.launch {
                showEscortTimeoutSnackbar(update)
            }
            MobileInteractionBus.clearEscortTimeout(update.eventId)
        }
        // Only the id, type and check-in flag are reset here. The summary from the update is
        // shown, and history is reloaded from the store.
        MobileInteractionBus.escortCompletedListener = { update ->
            activeEscortId = null
            escortDestinationType = null
            escortCheckInRequired = false
            escortCompletionSummary = update.summary
            sessionStatus = if (update.summary.destinationType == "VIGILANCE") {
                "Vigilance terminee"
            } else {
                "Escorte terminée"
            }
            historyEntries = readAppHistory(store)
        }
        // Risk data from the bus replaces the screen values. A required check-in also changes the
        // status line, while a cleared one leaves it as it was.
        MobileInteractionBus.escortRiskListener = { update ->
            escortTransportMode = update.transportMode
            escortRiskScore = update.riskScore
            escortRiskLevel = update.riskLevel
            escortCheckInRequired = update.checkInRequired
            if (update.checkInRequired) {
                sessionStatus = "Vérification de sécurité requise"
            }
        }
        // The check-in prompt and gpsStatus are cleared, and the update is removed from the bus
        // before the snackbar shows.
        MobileInteractionBus.protectionPurgedListener = { update ->
            escortCheckInRequired = false
            sessionStatus = update.message
            gpsStatus = null
            MobileInteractionBus.clearProtectionPurged()
            scope.launch {
                showProtectionPurgedSnackbar(update)
            }
        }
        // A close is applied when no help request is stored locally or when it matches the stored
        // event. A close for another event is only cleared from the bus.
        MobileInteractionBus.helpRequestClosedListener = { update ->
            val currentEventId = store.helpRequestEventId
            if (currentEventId.isNullOrBlank() || currentEventId == update.eventId) {
                clearHelpFlow()
                stopLiveStream()
                sessionStatus = update.message
                historyEntries = readAppHistory(store)
                MobileInteractionBus.clearHelpRequestClosed(update.eventId)
            } else {
                MobileInteractionBus.clearHelpRequestClosed(update.eventId)
            }
        }
        // Every button update first re-reads button state and history; the action then decides
        // what else changes.
        MobileInteractionBus.bluButtonListener = { update ->
            refreshBluButtonState()
            historyEntries = readAppHistory(store)
            when (update.action) {
                "ESCORT_STARTED" -> {
                    // An escort started from the button is copied field by field from the store,
                    // and any old completion summary is dropped.
                    activeEscortId = store.activeEscortId
                    escortDestinationType = store.escortDestinationType
                    escortDestinationLabel = store.escortDestinationLabel
                    escortDestinationAddress = store.escortDestinationAddress
                    escortDestinationLat = store.escortDestinationLat
                    escortDestinationLng = store.escortDestinationLng
                    escortEstimatedArrivalAt = store.escortEstimatedArrivalAt
                    escortSafetyDeadlineAt = store.escortSafetyDeadlineAt
                    escortDistanceMeters = store.escortDistanceMeters
                    escortSafetyMarginMinutes = store.escortSafetyMarginMinutes
                    escortStartedAt = store.escortStartedAt
                    escortCompletionSummary = null
                    sessionStatus = update.message
                }
                // The presence beacon leaves sessionStatus untouched.
                "BEACON_PRESENCE" -> Unit
                // The SOS request is no longer in progress.
                "SOS_TRIGGERED" -> {
                    sosRequestInProgress = false
                    sessionStatus = update.message
                }
                else -> {
                    sessionStatus = update.message
                }
            }
            // No follow-up for the presence beacon.
            if (update.action != null && update.action != "BEACON_PRESENCE") {
                scope.launch {
                    showBluButtonUpdateSnackbar(update)
                }
            }
        }
        // An SOS reported by the case ends the pending spinner, bumps the home focus counter and
        // starts the live stream. It uses the reported event, or the stored active event when the
        // update has none.
        MobileInteractionBus.safeeCaseListener = { update ->
            refreshSafeeCaseState()
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            if (update.action == "SOS_TRIGGERED" || update.action == "SOS_ALREADY_ACTIVE") {
                sosRequestInProgress = false
                homeFocusRequest += 1
                val eventId = update.eventId ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    startLiveStream(eventId, SosSirenSource.BLUETOOTH)
                }
            }
        }
        MobileInteractionBus.wkf300Listener = { update ->
            refreshWkf300State()
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            if (update.action == "SOS_TRIGGERED" || update.action == "SOS_ALREADY_ACTIVE") {
                sosRequestInProgress = false
                homeFocusRequest += 1
                val eventId = update.eventId ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    // Unlike the Safee listener, this listener starts the live stream only while
                    // the activity is resumed. handleLaunchIntent also starts it when an
                    // ACTION_WKF300_LIVE intent arrives.
                    if (activityResumed) {
                        startLiveStream(eventId, SosSirenSource.BLUETOOTH)
                    }
                }
            }
        }
        // Auto-show runs before setContent, so the first composition already knows whether to open
        // the onboarding.
        refreshPermissionOnboarding(true)
        val appearancePrefs = getSharedPreferences("app_appearance", MODE_PRIVATE)
        // ThemeHost renders the themed main screen and wires its callbacks to this activity.
        val themeHost = ThemeHost(appearancePrefs, this)
        setContent { themeHost() }
        // resumeProtectionState returns at once when the device is not activated.
        resumeProtectionState()
        // Resume the monitoring of the devices that are set up.
        startBluetoothMonitoringIfAssociated()
        startSafeeCaseMonitoringIfEnabled()
        startWkf300MonitoringIfEnabled()
        scheduleStoredBluCompanionAssociationIfNeeded()

        // Load the recent last known location.
        scope.launch { criticalLocation.loadRecentLastKnown() }
        // Asks for a fresh high-accuracy fix for the screen. It does nothing without fine location
        // permission or with location services off.
        refreshCurrentLocation()
        resumeHelpFlow()
        // These sync steps return without a request when the store has no API URL or token.
        syncDeviceConfig()
        syncProfilePhoto()
        startNotificationRefresh()
        refreshSafeZones()
        startCenterReachabilityMonitoring()
    }

    /**
     * setIntent makes the new intent the one getIntent returns; it is then handled like a launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // Removing before posting leaves exactly one pending freshness run, even after repeated
        // resumes.
        statusHandler.removeCallbacks(statusFreshnessRunnable)
        statusHandler.post(statusFreshnessRunnable)
        // Nothing to restore until the store has been set up.
        if (!this::store.isInitialized) return
        // Escort fields are re-read because the services write them to the store while the
        // activity is paused.
        activeEscortId = store.activeEscortId
        escortDestinationType = store.escortDestinationType
        escortDestinationLabel = store.escortDestinationLabel
        escortDestinationAddress = store.escortDestinationAddress
        escortDestinationLat = store.escortDestinationLat
        escortDestinationLng = store.escortDestinationLng
        escortEstimatedArrivalAt = store.escortEstimatedArrivalAt
        escortSafetyDeadlineAt = store.escortSafetyDeadlineAt
        escortDistanceMeters = store.escortDistanceMeters
        escortSafetyMarginMinutes = store.escortSafetyMarginMinutes
        escortTransportMode = store.escortTransportMode
        escortRiskScore = store.escortRiskScore
        escortRiskLevel = store.escortRiskLevel
        escortStartedAt = store.escortStartedAt
        escortCompletionSummary = parseEscortCompletionSummary(store.escortCompletionSummaryJson)
        refreshBluButtonState()
        refreshSafeeCaseState()
        refreshWkf300State()
        historyEntries = readAppHistory(store)
        refreshConnectivityFromSystem()
        refreshGpsAvailability()
        startBluetoothMonitoringIfAssociated()
        startSafeeCaseMonitoringIfEnabled()
        startWkf300MonitoringIfEnabled()
        scheduleStoredBluCompanionAssociationIfNeeded()
        refreshCurrentLocation()
        resumeHelpFlow()
        syncDeviceConfig()
        startNotificationRefresh()
        refreshSafeZones()
        startCenterReachabilityMonitoring()
        // Capabilities and the logout job are refreshed only here, not in onCreate; a resume
        // follows every create.
        refreshAccountCapabilities()
        MobileLogoutJob.schedule(this)
        // With autoShow, the onboarding can reopen when the user returns from a settings screen
        // with a critical permission removed.
        refreshPermissionOnboarding(autoShow = true)
    }

    /**
     * Only the status loop and the reachability job stop here. Notification refresh, help polling
     * and device monitoring keep running while paused, and onResume restarts the two stopped ones.
     */
    override fun onPause() {
        activityResumed = false
        statusHandler.removeCallbacks(statusFreshnessRunnable)
        centerReachabilityJob?.cancel()
        centerReachabilityJob = null
        super.onPause()
    }

    /**
     * Every bus listener is set to null so the bus stops calling into this instance. Then
     * scanners, jobs, queued handler tasks and system registrations are released. Each unregister
     * call is wrapped in runCatching, so one failure does not stop the rest.
     */
    override fun onDestroy() {
        MobileInteractionBus.speakListener = null
        MobileInteractionBus.chatListener = null
        MobileInteractionBus.escortConnectivityListener = null
        MobileInteractionBus.siaFallbackListener = null
        MobileInteractionBus.escortTimeoutListener = null
        MobileInteractionBus.escortCompletedListener = null
        MobileInteractionBus.escortRiskListener = null
        MobileInteractionBus.protectionPurgedListener = null
        MobileInteractionBus.helpRequestClosedListener = null
        MobileInteractionBus.bluButtonListener = null
        MobileInteractionBus.safeeCaseListener = null
        MobileInteractionBus.wkf300Listener = null
        associationBluScanner?.stop()
        associationSafeeScanner?.stop()
        associationWkf300Scanner?.stop()
        helpRequestJob?.cancel()
        helpStatusJob?.cancel()
        notificationRefreshJob?.cancel()
        centerReachabilityJob?.cancel()
        handler.removeCallbacksAndMessages(null)
        statusHandler.removeCallbacksAndMessages(null)
        if (connectivityCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(connectivityCallback) }
            connectivityCallbackRegistered = false
        }
        if (locationReceiverRegistered) {
            runCatching { unregisterReceiver(locationProvidersReceiver) }
            locationReceiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * A fixed path in private storage shared by the UI and the photo helpers; clearLocalAccount
     * deletes it.
     */
    internal fun profilePhotoFile(): File = filesDir.resolve("profile-photo.jpg")

    /**
     * Decoding runs on the IO dispatcher. Any exception becomes null and shows a snackbar instead
     * of crashing; the upload then continues on the main scope.
     */
    private fun importProfilePhoto(uri: Uri) {
        scope.launch {
            val profilePhoto = withContext(Dispatchers.IO) {
                runCatching { decodeProfileBitmap(uri) }.getOrNull()
            }
            if (profilePhoto == null) {
                snackbarHostState.showSnackbar("Photo illisible")
                return@launch
            }
            saveAndUploadProfilePhoto(profilePhoto)
        }
    }

    /**
     * Does nothing until the device is activated, because the upload needs the stored API URL and
     * token. Otherwise the suspending overload saves and uploads the bitmap.
     */
    private fun saveAndUploadProfilePhoto(bitmap: Bitmap) {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            saveAndUploadProfilePhoto(base, token, bitmap)
        }
    }

    /**
     * Fetches the server photo only when no local file exists, so this sync does not overwrite a
     * photo already on the device.
     */
    private fun syncProfilePhoto() {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // A locally stored photo is kept as is.
        if (profilePhotoFile().isFile) return
        scope.launch {
            syncProfilePhoto(base, token)
        }
    }

    /**
     * Requires activation like the other photo calls; the suspending overload does the work.
     */
    internal fun removeProfilePhoto() {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            removeProfilePhoto(base, token)
        }
    }

    /**
     * The suspending overload takes the token before the base URL, the reverse of the other
     * helpers.
     */
    private fun syncDeviceConfig() {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            syncDeviceConfig(token, base)
        }
    }

    /**
     * Applies the centre's module switches stored on the device. For each of the three modules, a
     * disabled one has its association scan, scanning flag and background monitoring stopped. An
     * enabled one gets monitoring restarted when a device is set up. All three snapshots are
     * re-read at the end.
     */
    internal fun applyExternalButtonMode() {
        externalButtonMode = store.externalButtonMode
        if (!store.isShellyExternalButtonEnabled) {
            associationBluScanner?.stop()
            bluButtonScanning = false
            runCatching {
                startService(Intent(this, SosForegroundService::class.java).setAction(SosForegroundService.ACTION_STOP_BLU_MONITOR))
            }
        } else {
            startBluetoothMonitoringIfAssociated()
            scheduleStoredBluCompanionAssociationIfNeeded()
        }
        if (!store.isWkf300ExternalButtonEnabled()) {
            wkf300Repository.enabled = false
            associationWkf300Scanner?.stop()
            wkf300Scanning = false
            Wkf300BleForegroundService.stop(this)
        } else {
            wkf300Repository.enabled = true
            startWkf300MonitoringIfEnabled()
        }
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            safeeCaseRepository.enabled = false
            associationSafeeScanner?.stop()
            safeeCaseScanning = false
            SafeeCaseForegroundService.stop(this)
        } else {
            safeeCaseRepository.enabled = true
            startSafeeCaseMonitoringIfEnabled()
        }
        refreshBluButtonState()
        refreshSafeeCaseState()
        refreshWkf300State()
    }

    /**
     * Sends a test message and reports the outcome. A missing or disabled config shows its reason
     * and returns false, and so does a send exception. Otherwise the result is stored and logged
     * to history, and true is returned only when the receiver acknowledged it.
     */
    suspend fun runMobileSiaTransmissionTest(): Boolean {
        val config = mobileSiaConfig ?: MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val raison = config?.disabledReason ?: "Sender SIA secours non synchronise"
            snackbarHostState.showSnackbar(raison)
            return false
        }
        // A blank configured test code falls back to the default "602", which every message below
        // then uses.
        val code = config.test.code.ifBlank { "602" }
        val result = runCatching {
            // The sequence number is requested from the store before sending, whatever the outcome
            // of the send.
            MobileSiaSender.sendTest(config, store.nextMobileSiaSequence())
        }.getOrElse { error ->
            snackbarHostState.showSnackbar("Transmission SIA $code impossible : ${error.message ?: "erreur sender"}", duration = SnackbarDuration.Long)
            return false
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        mobileSiaLastResult = result
        recordHistory(
            "SIA_MOBILE",
            if (result.acknowledged) "Test SIA $code acquitte" else "Test SIA $code en echec",
            "${result.endpoint ?: "receiver"} - ${result.status}"
        )
        val msg = if (result.acknowledged) {
            "Transmission SIA $code ACK : cela fonctionne"
        } else {
            "Transmission SIA $code non acquittee : ${result.error ?: result.status}"
        }
        snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
        return result.acknowledged
    }

    /**
     * Sends the SOS straight over SIA after the main SOS request failed. A missing or disabled
     * config is only reported and logged. Send errors are reported, logged and rethrown to the
     * caller; triggerSos wraps this call in runCatching.
     */
    private suspend fun sendImmediateMobileSiaFallback(reason: String, initialFix: CriticalLocationFix?) {
        val config = mobileSiaConfig ?: MobileSiaConfig.fromJson(store.mobileSiaConfigJson)
        if (config == null || !config.enabled) {
            val raison = config?.disabledReason ?: "configuration absente"
            val message = "Mode dégradé : secours direct SIA DC-09 indisponible ($raison)."
            sessionStatus = message
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
            recordHistory("SIA_MOBILE", "Secours SIA indisponible", reason)
            return
        }
        sessionStatus = "Mode dégradé : envoi direct du SOS en SIA DC-09."
        // This snackbar is launched in its own coroutine because showSnackbar suspends until the
        // message is dismissed. Awaiting it here would delay the send.
        sessionStatus!!.let { scope.launch { snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Long) } }
        // The fix passed in comes first, then a recent cached fix, then the last known location
        // loaded from the system. The coordinates stay null when none is found.
        val fix = initialFix ?: criticalLocation.peekRecentFix() ?: criticalLocation.loadRecentLastKnown()
        val result = try {
            val sequence = store.nextMobileSiaSequence()
            MobileSiaSender.sendSosFallback(
                config,
                sequence,
                fix?.latitude,
                fix?.longitude
            )
        } catch (error: Exception) {
            val message = "Mode dégradé : échec du secours direct SIA DC-09 (${error.message ?: "erreur sender"})."
            sessionStatus = message
            recordHistory("SIA_MOBILE", "Secours SIA impossible", "$reason - ${error.message ?: ""}")
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Long)
            throw error
        }
        store.mobileSiaLastResultJson = result.toJson().toString()
        mobileSiaLastResult = result
        recordHistory(
            "SIA_MOBILE",
            if (result.acknowledged) "Secours SIA mobile acquitte" else "Secours SIA mobile en echec",
            "$reason - ${result.endpoint ?: "receiver"} - ${result.status}"
        )
        // This final snackbar is awaited, so the caller's coroutine resumes only after it is
        // dismissed.
        snackbarHostState.showSnackbar(
            if (result.acknowledged) {
                "Mode dégradé : SOS direct SIA DC-09 acquitté par le centre."
            } else {
                "Mode dégradé : SOS direct SIA DC-09 non acquitté : ${result.error ?: result.status}"
            },
            duration = SnackbarDuration.Long
        )
    }

    /**
     * Parses the scanned payload and activates with the device model. The store is written only
     * after activate succeeds, so a failed activation leaves the previous credentials in place.
     * The follow-up syncs then read the new URL and token.
     */
    fun activateFromPayload(rawPayload: String) {
        scope.launch {
            try {
                val payload = parseActivation(rawPayload)
                val api = SosApi(payload.apiBaseUrl)
                val activation = api.activate(payload.activationCode, Build.MODEL)
                store.apiBaseUrl = payload.apiBaseUrl
                store.deviceId = activation.deviceId
                store.mobileToken = activation.token
                store.activatedAt = System.currentTimeMillis()
                refreshAccountCapabilities()
                syncDeviceConfig()
                syncProfilePhoto()
                startNotificationRefresh()
                refreshSafeZones()
                sessionStatus = "Telephone active: ${activation.deviceId}"
                recordHistory("ACTIVATION", "Application activee", "Telephone rattache au centre de protection.")
                snackbarHostState.showSnackbar("Activation reussie")
            } catch (error: Exception) {
                sessionStatus = "Activation impossible: ${error.message}"
                snackbarHostState.showSnackbar("Erreur: ${error.message}")
            }
        }
    }

    /**
     * An unactivated device queries the default server. A URL that is not HTTPS is skipped without
     * a request.
     */
    fun refreshAccountCapabilities() {
        val baseUrl = store.apiBaseUrl ?: "https://sos.example"
        if (!baseUrl.startsWith("https://")) return
        scope.launch {
            refreshAccountCapabilities(baseUrl)
        }
    }

    /**
     * Logs the account out locally first and leaves the server notice for later. The guard flag
     * stops a second run, and without a logout key or API URL nothing happens.
     */
    fun logoutMobileAccount() {
        if (accountLogoutInProgress) return
        val logoutKey = store.accountLogoutKey ?: return
        val apiBaseUrl = store.apiBaseUrl ?: return
        accountLogoutInProgress = true
        scope.launch {
            try {
                val occurredAt = Instant.now()
                val pendingPayload = JSONObject()
                    .put("occurred_at", occurredAt.toString())
                // The last known position, if there is one, is attached with the time it was
                // measured.
                criticalLocation.lastKnownForLogout()?.let { fix ->
                    val capturedAt = Instant.now().minusMillis(fix.ageMillis()).coerceAtMost(occurredAt)
                    pendingPayload.put(
                        "position",
                        JSONObject()
                            .put("lat", fix.latitude)
                            .put("lng", fix.longitude)
                            .put("accuracy", fix.accuracy)
                            .put("captured_at", capturedAt.toString()),
                    )
                }
                val pending = JSONObject()
                    .put("url", apiBaseUrl)
                    .put("key", logoutKey)
                    .put("event", pendingPayload)
                // Archive the pending logout event locally before wiping the account.
                check(store.clearActivation(pending.toString())) { "Archivage local indisponible" }
                // check throws with that message when the store cannot archive the pending event.
                // In that case nothing is cleared and the catch shows the message; the local
                // account is wiped only after archiving.
                clearLocalAccount("Compte déconnecté")
                // The scheduled job can deliver the archived event later. When the network is up,
                // it is also sent right away in a separate coroutine.
                MobileLogoutJob.schedule(this@MainActivity)
                if (networkConnected) {
                    scope.launch {
                        transmitMobileLogout()
                    }
                }
            } catch (failure: Exception) {
                // Cancellation is rethrown so it is not shown as a logout error.
                if (failure is CancellationException) throw failure
                snackbarHostState.showSnackbar(failure.message ?: "Déconnexion impossible")
            } finally {
                accountLogoutInProgress = false
            }
        }
    }

    /**
     * Wipes everything tied to the account on screen. Services and escort tracking stop first;
     * then the help, escort, SIA, chat, zone, history, notification and photo state are reset.
     * Capabilities are refreshed last, from whatever the store now holds.
     */
    fun clearLocalAccount(status: String) {
        stopLiveStream()
        stopSosForegroundService()
        stopEscortForegroundService()
        criticalLocation.stopEscortTracking()
        clearHelpFlow()
        clearActiveEscortState(store)
        activeEscortId = null
        escortCompletionSummary = null
        escortFavorites = emptyList()
        mobileSiaConfig = null
        mobileSiaLastResult = null
        chatOpen = false
        chatMessages.clear()
        safeZones = emptyList()
        historyEntries = emptyList()
        notificationRefreshJob?.cancel()
        clientNotifications = emptyList()
        profilePhotoFile().delete()
        // Bumping the version makes the UI drop the deleted image.
        profilePhotoVersion += 1
        showAccountLogout = false
        sessionStatus = status
        refreshAccountCapabilities()
    }

    /**
     * Restarts the single notification loop. It polls every CLIENT_NOTIFICATION_REFRESH_MS and
     * stops once the device is no longer activated; an unactivated device only gets its list
     * emptied.
     */
    fun startNotificationRefresh() {
        notificationRefreshJob?.cancel()
        if (!store.isActivated) {
            clientNotifications = emptyList()
            return
        }
        notificationRefreshJob = scope.launch {
            while (isActive && store.isActivated) {
                refreshClientNotifications(true)
                delay(CLIENT_NOTIFICATION_REFRESH_MS)
            }
        }
    }

    /**
     * Failures are ignored and leave the previous list. On success, the first unread entry in the
     * server's order is posted as a system notification only if its id differs from the last one
     * posted, which SharedPreferences keep across restarts. Example: unread ids A then B keep
     * reporting A until A is read, and A is posted once.
     */
    suspend fun refreshClientNotifications(showSystemNotification: Boolean) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        runCatching {
            SosApi(baseUrl).fetchNotifications(token)
        }.onSuccess { notifications ->
            // Ignore the result if the device token changed while fetching.
            if (store.mobileToken == token) {
                clientNotifications = notifications
                val latestUnread = notifications.firstOrNull { it.readAt == null }
                if (showSystemNotification && latestUnread != null) {
                    val prefs = getSharedPreferences("client-notifications", MODE_PRIVATE)
                    if (prefs.getString("last_shown_id", null) != latestUnread.id) {
                        showClientSystemNotification(latestUnread)
                        prefs.edit().putString("last_shown_id", latestUnread.id).apply()
                    }
                }
            }
        }
    }

    /**
     * Does nothing without activation credentials; the request runs in the activity scope.
     * Archiving below works the same way.
     */
    fun markClientNotificationRead(notificationId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch { markClientNotificationRead(baseUrl, token, notificationId) }
    }

    fun archiveClientNotification(notificationId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch { archiveClientNotification(this@MainActivity, baseUrl, token, notificationId) }
    }

    /**
     * Fetches zones near the current position, which may be null before the first fix.
     * System-managed zones are hidden, and errors are shown only when the caller asks. The syncing
     * flag is cleared after success or failure.
     */
    fun refreshSafeZones(showErrors: Boolean = false) {
        if (!store.isActivated) {
            safeZones = emptyList()
            return
        }
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            safeZonesSyncing = true
            runCatching {
                SosApi(baseUrl).fetchSafeZones(token, currentLatitude, currentLongitude)
            }.onSuccess { zones ->
                // Ignore the result if the device token changed while fetching.
                if (store.mobileToken == token) {
                    safeZones = zones.filterNot { it.systemManaged }
                }
            }.onFailure { err ->
                if (showErrors) {
                    snackbarHostState.showSnackbar("Safe Zones indisponibles : ${err.message}")
                }
            }.also {
                safeZonesSyncing = false
            }
        }
    }

    /**
     * Creates or updates a zone on the server, then patches the local list without a full reload.
     */
    fun saveSafeZone(draft: SafeZoneDraft) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return

        scope.launch {
            safeZonesSyncing = true
            runCatching {
                val api = SosApi(baseUrl)
                api.saveSafeZone(
                    token,
                    draft.zoneType,
                    draft.label,
                    draft.address,
                    draft.latitude,
                    draft.longitude,
                    draft.radiusMeters,
                    draft.id
                )
            }.onSuccess { zone ->
                // An edit replaces the zone in place; a new zone goes first, keeping at most 50.
                safeZones = if (draft.id != null) {
                    // An edited zone that is missing from the list is not added. For a new zone
                    // with 50 already listed, the new one goes first and the last entry drops off.
                    safeZones.map { if (it.id == zone.id) zone else it }
                } else {
                    (listOf(zone) + safeZones.filterNot { it.id == zone.id }).take(50)
                }
                snackbarHostState.showSnackbar(
                    if (draft.id == null) "Lieu sûr ajouté" else "Lieu sûr modifié"
                )
            }.onFailure { err ->
                snackbarHostState.showSnackbar(
                    "Enregistrement impossible : ${err.message}",
                    duration = SnackbarDuration.Long
                )
            }.also {
                safeZonesSyncing = false
            }
        }
    }

    /**
     * The zone leaves the list only after the server confirms the deletion; the syncing flag is
     * cleared either way.
     */
    internal fun deleteSafeZone(safeZoneId: String) {
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            safeZonesSyncing = true
            runCatching {
                SosApi(baseUrl).deleteSafeZone(token, safeZoneId)
            }.onSuccess {
                safeZones = safeZones.filterNot { it.id == safeZoneId }
                snackbarHostState.showSnackbar("Safe Zone supprimee")
            }.onFailure { error ->
                snackbarHostState.showSnackbar("Suppression impossible : ${error.message}")
            }
            safeZonesSyncing = false
        }
    }

    /**
     * Posts one system notification for a client message, and on Android 13 and later returns
     * silently without notification permission. The message id's hash is the notification id, so
     * posting the same message again replaces it. Every notification shares one PendingIntent with
     * request code 0, which brings the existing activity to the front.
     */
    private fun showClientSystemNotification(item: MobileNotification) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val manager = getSystemService(NotificationManager::class.java)
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = AppNotificationSound.CENTER.builder(
            this,
            store
        )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(item.title)
            .setContentText(item.message)
            .setStyle(Notification.BigTextStyle().bigText(item.message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .build()
        manager.notify(item.id.hashCode(), notification)
    }

    /**
     * Refused while the store records an active SOS event or escort, including ones started by a
     * service. Otherwise the suspending overload contacts the server.
     */
    internal fun dissociatePhone() {
        if (store.activeEventId != null || store.activeEscortId != null) {
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Impossible de dissocier le téléphone pendant une protection active.",
                    duration = SnackbarDuration.Long
                )
            }
            return
        }
        val baseUrl = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            dissociatePhone(baseUrl, token)
        }
    }

    /**
     * Adds or updates a saved destination, persists the list and confirms with a snackbar.
     */
    internal fun saveEscortFavorite(favorite: EscortFavoriteAddress) {
        // Match by id first, then by an entry at nearly the same coordinates.
        val previous = escortFavorites.firstOrNull { it.id == favorite.id } ?: escortFavorites.firstOrNull {
            // The tolerance of 0.00001 degrees on both axes is roughly a metre of latitude, so
            // re-saving the same point updates it instead of adding a copy.
            kotlin.math.abs(it.latitude - favorite.latitude) < 0.00001 && kotlin.math.abs(it.longitude - favorite.longitude) < 0.00001
        }
        // A new entry goes first and the list keeps at most 12, so a thirteenth pushes out the
        // last. A match keeps its old id and its position, and keeps its old pinned flag when it
        // was matched only by coordinates.
        escortFavorites = if (previous == null) {
            (listOf(favorite) + escortFavorites).take(12)
        } else {
            val merged = favorite.copy(
                id = previous.id,
                pinned = if (previous.id == favorite.id) favorite.pinned else previous.pinned
            )
            escortFavorites.map { item -> if (item.id == previous.id) merged else item }
        }
        store.escortFavoriteAddresses = encodeEscortFavorites(escortFavorites)
        val message = if (previous == null) "Destination ajout\u00e9e" else "Destination mise \u00e0 jour"
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    /**
     * Also asks the store to clear the button favorite for this id, then re-reads button state so
     * the UI reflects it.
     */
    internal fun deleteEscortFavorite(favoriteId: String) {
        escortFavorites = escortFavorites.filterNot { it.id == favoriteId }
        store.escortFavoriteAddresses = encodeEscortFavorites(escortFavorites)
        store.clearBluButtonFavorite(favoriteId)
        refreshBluButtonState()
        scope.launch { snackbarHostState.showSnackbar("Adresse retiree des favoris") }
    }

    /**
     * Copies all button fields and module modes from the store into screen state; the services
     * update the store, not these fields.
     */
    private fun refreshBluButtonState() {
        bluButtonAddress = store.bluButtonAddress
        bluButtonName = store.bluButtonName
        externalButtonMode = store.externalButtonMode
        mobileAppMode = store.mobileAppMode
        bluButtonActionConfigs = ShellyButtonPress.entries.associateWith { action -> store.getBluButtonActionConfig(action) }
        bluButtonLastDetectedAt = store.bluButtonLastDetectedAt
        bluButtonBattery = store.bluButtonBattery
        bluButtonRssi = store.bluButtonRssi
    }

    /**
     * Checks the centre switch first, then permissions. Missing permissions start the shared
     * Bluetooth request, and the scan resumes from its callback.
     */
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

    /**
     * Starts a fresh 60-second association scan, replacing any running one and clearing earlier
     * results.
     */
    private fun beginBluButtonScan() {
        associationBluScanner?.stop()
        discoveredBluButtons = emptyList()
        val scanner = ShellyBluScanner(
            this,
            { advertisement: ShellyBluAdvertisement ->
                if (ShellyBluAdvertisementParser.isShellyBluButton(advertisement.name) || 
                    advertisement.address == bluButtonAddress) {
                    // Only advertisements that look like a BLU button by name, or that come from
                    // the already associated address, are listed. Scanner callbacks move to the UI
                    // thread before touching state.
                    runOnUiThread {
                        // The newest sighting of an address replaces its older entry, and the list
                        // is ordered with the most recently seen first.
                        discoveredBluButtons = (listOf(advertisement) + discoveredBluButtons.filterNot { it.address == advertisement.address })
                            .sortedByDescending { it.lastSeenElapsedRealtimeMillis }
                        bluButtonScanning = true
                    }
                }
            },
            { message: String ->
                runOnUiThread {
                    bluButtonScanning = false
                    scope.launch { 
                        snackbarHostState.showSnackbar(message)
                    }
                }
            },
        )
        associationBluScanner = scanner
        // start reports whether scanning began; the snackbar and the timeout are set up only in
        // that case.
        bluButtonScanning = scanner.start()
        if (bluButtonScanning) {
            scope.launch {
                showBluButtonScanSnackbar(this@MainActivity, "Scan actif pendant 60 secondes. Appuyez plusieurs fois sur le Shelly BLU Button.")
            }
            // Stop the association scan automatically after 60 seconds.
            handler.postDelayed({ 
                associationBluScanner?.stop()
                bluButtonScanning = false
            }, BLU_ASSOCIATION_SCAN_MS)
        }
    }

    /**
     * Android 12 and later need the two Bluetooth runtime permissions; older versions need fine
     * location for BLE scans.
     */
    private fun missingBluetoothScanPermissions(): List<String> {
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
    }

    internal fun openAppSettings() {
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    private fun openAppSettingsForOnboarding() {
        onboardingSettingsLauncher.launch(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        )
    }

    /**
     * Opens the onboarding on request, even after the user chose "Plus tard". It starts at the
     * first missing step, or at welcome when nothing is missing. It turns on correction mode when
     * the onboarding was finished earlier but a critical permission is now gone.
     */
    internal fun openPermissionOnboarding() {
        permissionOnboardingBypassedThisSession = false
        refreshPermissionOnboarding(autoShow = false)
        val firstMissing = firstMissingOnboardingStep(onboardingPermissionState)
        permissionOnboardingInitialStep = firstMissing ?: PermissionOnboardingStep.WELCOME
        permissionOnboardingCorrectionMode = onboardingPermissionState.completed && !onboardingPermissionState.criticalPermissionsGranted
        permissionOnboardingVisible = true
    }

    /**
     * Refuses to finish while a critical permission is missing: the onboarding stays open at the
     * first missing critical step, with a warning. Otherwise the completed flag is saved, the
     * state is re-read and a history entry is added.
     */
    internal fun finishPermissionOnboarding() {
        refreshPermissionOnboarding(autoShow = false)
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
        permissionOnboardingPrefs.edit().putBoolean(PERMISSION_ONBOARDING_COMPLETED_KEY, true).apply()
        onboardingPermissionState = readOnboardingPermissionState(completed = true)
        permissionOnboardingVisible = false
        permissionOnboardingCorrectionMode = false
        recordHistory(
            "SETTINGS",
            "Autorisations configurees",
            permissionHealthLabel(onboardingPermissionState),
        )
    }

    /**
     * Once this is stored, later auto-shows start at the welcome step instead of the intro video.
     */
    internal fun markPermissionIntroVideoSeen() {
        permissionOnboardingPrefs.edit().putBoolean(PERMISSION_ONBOARDING_INTRO_VIDEO_SEEN_KEY, true).apply()
    }

    /** "Plus tard": the onboarding closes and does not show by itself again until the activity is recreated. */
    internal fun skipPermissionOnboarding() {
        permissionOnboardingBypassedThisSession = true
        permissionOnboardingVisible = false
    }

    /**
     * Re-reads all permissions. When autoShow is set and the user has not skipped the onboarding
     * this session, it opens the onboarding if it was never finished or if a critical permission
     * is missing.
     */
    private fun refreshPermissionOnboarding(autoShow: Boolean) {
        val completed = permissionOnboardingPrefs.getBoolean(PERMISSION_ONBOARDING_COMPLETED_KEY, false)
        val introVideoSeen = permissionOnboardingPrefs.getBoolean(PERMISSION_ONBOARDING_INTRO_VIDEO_SEEN_KEY, false)
        val state = readOnboardingPermissionState(completed)
        onboardingPermissionState = state
        // Correction mode marks a finished onboarding that has lost a critical permission; it
        // switches off once everything critical is granted again.
        permissionOnboardingCorrectionMode = completed && !state.criticalPermissionsGranted
        if (permissionOnboardingVisible && state.completed && state.criticalPermissionsGranted) {
            permissionOnboardingCorrectionMode = false
        }
        if (autoShow && !permissionOnboardingBypassedThisSession && shouldShowPermissionOnboarding(state, completed)) {
            // Example: a first launch without the video seen starts at INTRO_VIDEO. A finished
            // onboarding that lost notifications starts at the first missing critical step, or at
            // FINISH if none is found.
            permissionOnboardingInitialStep = when {
                !completed -> if (introVideoSeen) PermissionOnboardingStep.WELCOME else PermissionOnboardingStep.INTRO_VIDEO
                else -> firstMissingCriticalOnboardingStep(state) ?: PermissionOnboardingStep.FINISH
            }
            permissionOnboardingVisible = true
        }
    }

    /**
     * Takes a fresh snapshot of each permission and setting from the system. The constructor
     * arguments are positional, so their order must match OnboardingPermissionState.
     */
    private fun readOnboardingPermissionState(completed: Boolean): OnboardingPermissionState {
        val preciseLocation = hasPreciseLocationPermission()
        // Before Android 10 there is no separate background permission, so precise location counts
        // for both.
        val backgroundLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            preciseLocation
        }
        val bluetoothPermission = missingBluetoothScanPermissions().isEmpty()
        // Bluetooth counts only when the permissions are granted and the adapter is on; an error
        // reading the adapter counts as off.
        val bluetoothEnabled = runCatching {
            getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        }.getOrDefault(false)
        // Before Android 13, notifications need no runtime permission and count as granted.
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

    /**
     * An unfinished onboarding always shows. A finished one shows again only when a critical
     * permission is missing.
     */
    private fun shouldShowPermissionOnboarding(state: OnboardingPermissionState, completed: Boolean): Boolean {
        if (!completed) return true
        return !state.criticalPermissionsGranted
    }

    private fun hasPreciseLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Maps each onboarding step to its system request. The result launchers re-read the state, and
     * steps with nothing to request re-read it directly.
     */
    internal fun requestOnboardingPermission(step: PermissionOnboardingStep) {
        when (step) {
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

    /**
     * Background location needs precise location first, so that is requested instead while it is
     * missing. Before Android 10 there is nothing extra to ask for, and Android 10 accepts the
     * background request in the dialog. Later versions send the user to app settings with
     * instructions.
     */
    private fun requestBackgroundLocationPermission() {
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            refreshPermissionOnboarding(autoShow = false)
            return
        }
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

    /**
     * With the permissions granted, the remaining gap is an adapter that is switched off, so the
     * Bluetooth settings screen opens instead.
     */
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

    /**
     * An app already exempt needs nothing. The direct exemption request is tried first, and if
     * launching it throws, the app details screen opens instead.
     */
    private fun requestBatteryOnboardingCheck() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            refreshPermissionOnboarding(autoShow = false)
            return
        }
        val directIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .apply { data = Uri.parse("package:$packageName") }
        if (runCatching { onboardingSettingsLauncher.launch(directIntent) }.isFailure) {
            openAppSettingsForOnboarding()
        }
    }

    /**
     * Associates a scanned BLU button. Encrypted advertisements are refused with a hint to turn
     * encryption off. The scan then stops, and the address, name and presence data are stored.
     */
    fun associateBluButton(advertisement: ShellyBluAdvertisement) {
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
        associationBluScanner?.stop()
        bluButtonScanning = false
        store.bluButtonAddress = advertisement.address
        store.bluButtonName = advertisement.name
        ShellyBluPresenceTracker.record(store, advertisement)
        // When the advertisement already carries a press, its packet id and time are stored as the
        // last action.
        if (advertisement.buttonPress != null) {
            store.bluButtonLastPacketId = advertisement.packetId
            store.bluButtonLastActionAt = advertisement.detectedAt
        }
        refreshBluButtonState()
        startBluetoothMonitoringIfAssociated()
        // After storing, monitoring starts, the system companion association is requested as a
        // manual request, and the one-time battery exemption prompt may open.
        requestShellyCompanionAssociation(advertisement.address, advertisement.name, manual = true)
        requestBluBackgroundExecutionIfNeeded()
        recordHistory("BLUETOOTH", "Bouton Bluetooth associe", advertisement.name)
        scope.launch { snackbarHostState.showSnackbar("Shelly BLU Button associe") }
    }

    /**
     * The companion association is removed using the address read before the store is cleared.
     * Every stored button field is then reset, and the monitor is told to stop.
     */
    fun removeBluButton() {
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
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_STOP_BLU_MONITOR
            }
            startService(intent)
        }
        recordHistory("BLUETOOTH", "Bouton Bluetooth dissocie")
        scope.launch { snackbarHostState.showSnackbar("Bouton Bluetooth dissocie") }
    }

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

    /**
     * Enabling needs the centre's authorization; a refusal re-reads the snapshot so the UI switch
     * falls back. Disabling stops the case service.
     */
    fun updateSafeeCaseEnabled(enabled: Boolean) {
        if (enabled && !store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch {
                snackbarHostState.showSnackbar("Safee Case commande par le dashboard")
            }
            refreshSafeeCaseState()
            return
        }
        safeeCaseRepository.enabled = enabled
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
        safeeCaseRepository.supervisionEnabled = enabled
        recordHistory("SAFEE_CASE", if (enabled) "Supervision Safee activee" else "Supervision Safee desactivee")
        refreshSafeeCaseState()
    }

    /**
     * Same gate as the BLU scan, with the case authorization and the shared Bluetooth permission
     * request.
     */
    fun startSafeeCaseScan() {
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch {
                snackbarHostState.showSnackbar("Safee Case non autorise par le centre")
            }
            return
        }
        val missingPermissions = missingBluetoothScanPermissions()
        if (missingPermissions.isNotEmpty()) {
            pendingSafeeCaseScan = true
            bluetoothPermissionLauncher.launch(missingPermissions.toTypedArray())
            return
        }
        beginSafeeCaseScan()
    }

    /**
     * The authorization is checked again because this also runs from the permission callback.
     */
    private fun beginSafeeCaseScan() {
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            safeeCaseScanning = false
            return
        }
        associationSafeeScanner?.stop()
        discoveredSafeeCases = emptyList()
        val scanner = SafeeCaseScanner(
            this,
            { device: SafeeCaseScanResult ->
                runOnUiThread {
                    // History gets one entry per new address during a scan; later sightings only
                    // update the entry and its place in the RSSI ordering.
                    val isNew = discoveredSafeeCases.none { it.deviceAddress == device.deviceAddress }
                    // Replace any earlier entry for the same address with the latest result
                    val withoutCurrent = discoveredSafeeCases.filterNot { it.deviceAddress == device.deviceAddress }
                    discoveredSafeeCases = (listOf(device) + withoutCurrent).sortedWith(SafeeCaseRssiComparator())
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
        // When start fails, no timeout is queued and the connection state is left as it was.
        if (!safeeCaseScanning) return

        // The repository is marked as scanning for the snapshot, and the timeout refreshes the
        // snapshot after stopping the scanner.
        safeeCaseRepository.connectionState = SafeeCaseConnectionState.SCANNING
        refreshSafeeCaseState()
        scope.launch {
            showSafeeCaseScanSnackbar(this@MainActivity, "Scan Safee actif pendant 60 secondes.")
        }
        handler.postDelayed({
            associationSafeeScanner?.stop()
            safeeCaseScanning = false
            refreshSafeeCaseState()
        }, BLU_ASSOCIATION_SCAN_MS)
    }

    /**
     * Association stops the running scan, stores the device in the repository and starts
     * monitoring if the module is enabled.
     */
    fun associateSafeeCase(device: SafeeCaseScanResult) {
        // Check Centre authorization
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Safee Case non autorise par le centre") }
            return
        }
        associationSafeeScanner?.stop()
        safeeCaseScanning = false
        safeeCaseRepository.associate(device)
        refreshSafeeCaseState()
        recordHistory("SAFEE_CASE", "Safee Case associe", device.deviceName)
        startSafeeCaseMonitoringIfEnabled()
        scope.launch { snackbarHostState.showSnackbar("Safee Case associe") }
    }

    /**
     * Stops monitoring and scanning, then forgets the device and clears the scan list.
     */
    fun forgetSafeeCase() {
        SafeeCaseForegroundService.stop(this)
        associationSafeeScanner?.stop()
        safeeCaseScanning = false
        safeeCaseRepository.forget()
        discoveredSafeeCases = emptyList()
        refreshSafeeCaseState()
        recordHistory("SAFEE_CASE", "Safee Case oublie")
        scope.launch { snackbarHostState.showSnackbar("Safee Case oublie") }
    }

    /**
     * Asks the case service to simulate a trigger; this is allowed only when the module is
     * authorized and the device is activated.
     */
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

    /**
     * Starts the case service only when the module is authorized, enabled and associated; a start
     * failure becomes a status message.
     */
    private fun startSafeeCaseMonitoringIfEnabled() {
        // Check Centre authorization before starting
        if (!store.isSafeeCaseExternalButtonEnabled()) return
        if (safeeCaseRepository.enabled && !safeeCaseRepository.deviceAddress.isNullOrBlank()) {
            runCatching { SafeeCaseForegroundService.start(this) }
                .onFailure { sessionStatus = "Surveillance Safee indisponible: ${it.message}" }
        }
    }

    private fun refreshWkf300State() {
        wkf300Snapshot = wkf300Repository.snapshot()
    }

    /**
     * The centre decides here. Enabling is refused without authorization, and disabling is refused
     * while the module is authorized, with the repository forced back on. Only a module the centre
     * no longer authorizes can be turned off here.
     */
    private fun updateWkf300Enabled(enabled: Boolean) {
        // Check Centre authorization before enabling WKF300
        if (enabled && !store.isWkf300ExternalButtonEnabled()) {
            scope.launch { snackbarHostState.showSnackbar("Module WKF300 non autorise par le centre") }
            return
        }
        // WKF300 cannot be disabled by user, only by Centre
        if (!enabled && store.isWkf300ExternalButtonEnabled()) {
            // User tried to disable but Centre authorized it - keep enabled
            wkf300Repository.enabled = true
            refreshWkf300State()
            scope.launch { snackbarHostState.showSnackbar("WKF300 commande par le dashboard") }
            return
        }
        wkf300Repository.enabled = enabled
        if (enabled) {
            startWkf300MonitoringIfEnabled()
            recordHistory("WKF300", "Module WKF300 active")
        } else {
            Wkf300BleForegroundService.stop(this)
            recordHistory("WKF300", "Module WKF300 desactive")
        }
        refreshWkf300State()
    }

    fun startWkf300Scan() {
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

    /**
     * Same 60-second pattern as the other scans. A device is identified by address, namespace and
     * instance prefix together, so one address can appear as several entries.
     */
    private fun beginWkf300Scan() {
        associationWkf300Scanner?.stop()
        discoveredWkf300Devices = emptyList()
        val scanner = Wkf300BleScanner(
            context = this,
            onDevice = { device ->
                runOnUiThread {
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
                    }).sortedWith(Wkf300RssiComparator())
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
                showWkf300ScanSnackbar(this@MainActivity, "Scan WKF300 actif pendant 60 secondes. Faites un appui long.")
            }
            handler.postDelayed({
                associationWkf300Scanner?.stop()
                wkf300Scanning = false
                refreshWkf300State()
            }, BLU_ASSOCIATION_SCAN_MS)
        }
    }

    /**
     * Association stops the scan and clears the scan list. The profile returned by the repository
     * supplies the history details.
     */
    fun associateWkf300(device: Wkf300ScanResult) {
        associationWkf300Scanner?.stop()
        wkf300Scanning = false
        val profile = wkf300Repository.associate(device)
        discoveredWkf300Devices = emptyList()
        refreshWkf300State()
        recordHistory("WKF300", "WKF300 associe", "${profile.deviceAddress} ${profile.namespace}")
        startWkf300MonitoringIfEnabled()
        scope.launch { snackbarHostState.showSnackbar("WKF300 associe") }
    }

    /**
     * The service stops when no enabled profile is left, and is restarted otherwise.
     */
    fun forgetWkf300(profileId: String) {
        wkf300Repository.forget(profileId)
        if (wkf300Repository.profiles().none { it.enabled }) {
            Wkf300BleForegroundService.stop(this)
        } else {
            startWkf300MonitoringIfEnabled()
        }
        refreshWkf300State()
        recordHistory("WKF300", "WKF300 oublie")
        scope.launch { snackbarHostState.showSnackbar("WKF300 oublie") }
    }

    /**
     * Monitoring runs only while both the module and at least one profile are enabled.
     */
    fun updateWkf300ProfileEnabled(profileId: String, enabled: Boolean) {
        wkf300Repository.setProfileEnabled(profileId, enabled)
        if (!wkf300Repository.enabled || !wkf300Repository.profiles().any { it.enabled }) {
            Wkf300BleForegroundService.stop(this)
        } else {
            startWkf300MonitoringIfEnabled()
        }
        refreshWkf300State()
        recordHistory("WKF300", if (enabled) "WKF300 active" else "WKF300 desactive")
    }

    /**
     * Ignored without any message when the centre has not authorized the module.
     */
    fun updateWkf300AjaxPanicEnabled(enabled: Boolean) {
        if (!store.isWkf300ExternalButtonEnabled()) return
        wkf300Repository.ajaxPanicEnabled = enabled
        refreshWkf300State()
        recordHistory("WKF300", if (enabled) "Envoi Ajax active" else "Envoi Ajax desactive")
    }

    /**
     * Starts the WKF300 service only when the module is authorized and enabled and has at least
     * one enabled profile; a start failure becomes a status message.
     */
    private fun startWkf300MonitoringIfEnabled() {
        if (!store.isWkf300ExternalButtonEnabled() || !wkf300Repository.enabled || wkf300Repository.profiles().none { it.enabled }) return
        runCatching { Wkf300BleForegroundService.start(this) }.onFailure { sessionStatus = "Surveillance WKF300 indisponible: ${it.message}" }
    }

    /**
     * Starts background monitoring of an associated BLU button and asks for the settings it needs.
     * At most one of the battery and autostart prompts opens per call, since autostart is skipped
     * when the battery screen was shown. The full-screen prompt is checked separately.
     */
    private fun startBluetoothMonitoringIfAssociated() {
        if (!store.isShellyExternalButtonEnabled) return
        store.bluButtonAddress?.takeIf { it.isNotBlank() } ?: return
        ShellyCompanionDevice.startObserving(this, store.bluButtonAddress)
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply { action = SosForegroundService.ACTION_START_BLU_MONITOR }
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { sessionStatus = "Surveillance du bouton Bluetooth indisponible: ${it.message}" }
        val backgroundSettingsOpened = requestBluBackgroundExecutionIfNeeded()
        if (!backgroundSettingsOpened) requestBluAutoStartIfNeeded()
        requestBluFullScreenIntentIfNeeded()
    }

    /**
     * Upgrades a stored button to a system companion association once per activity instance.
     * Nothing happens without the module, an address, companion support or scan permissions. An
     * existing association only starts observation.
     */
    private fun scheduleStoredBluCompanionAssociationIfNeeded() {
        if (!::store.isInitialized || !store.isShellyExternalButtonEnabled || companionUpgradeScheduled) return
        val address = store.bluButtonAddress ?: return
        if (!ShellyCompanionDevice.isSupported(this)) return
        if (ShellyCompanionDevice.isAssociated(this, address)) {
            ShellyCompanionDevice.startObserving(this, address)
            return
        }
        if (missingBluetoothScanPermissions().isNotEmpty()) return

        companionUpgradeScheduled = true
        // Delay the association request so the activity is fully shown first.
        handler.postDelayed({
            // The address is re-read when the delay ends, so a button removed in the meantime is
            // skipped.
            val currentAddress = store.bluButtonAddress ?: return@postDelayed
            if (ShellyCompanionDevice.isAssociated(this, currentAddress)) {
                ShellyCompanionDevice.startObserving(this, currentAddress)
            } else {
                requestShellyCompanionAssociation(currentAddress, store.bluButtonName, manual = false)
            }
        }, BLU_COMPANION_AUTO_ASSOCIATION_DELAY_MS)
    }

    /**
     * Returns true when observation started, when a request was sent, or when one is already
     * running. Returns false on Android before 12, without companion support, for an invalid
     * address, or when the request fails.
     */
    private fun requestShellyCompanionAssociation(address: String, name: String?, manual: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!ShellyCompanionDevice.isSupported(this)) return false

        if (ShellyCompanionDevice.isAssociated(this, address)) {
            val observed = ShellyCompanionDevice.startObserving(this, address)
            if (manual) scope.launch {
                snackbarHostState.showSnackbar(
                    message = if (observed) "Mode ecran eteint actif pour le Shelly." else "Shelly associe, mais observation ecran eteint indisponible.",
                    duration = SnackbarDuration.Long
                )
            }
            return observed
        }
        // A request already running counts as success, so a second one is not started.
        if (companionAssociationInProgress) return true

        companionAssociationInProgress = true
        pendingCompanionAssociationAddress = address
        pendingCompanionAssociationName = name
        // Automatic requests warn the user first, because the system dialog will appear without a
        // tap from them.
        if (!manual) scope.launch {
            snackbarHostState.showSnackbar(
                message = "Autorisation Android requise pour le bouton ecran eteint. Appuyez sur le Shelly si Android le demande.",
                duration = SnackbarDuration.Long
            )
        }

        // The filter matches only the stored address and asks for a single device. A malformed
        // address makes the builder throw, and the request is abandoned.
        val associationRequest = try {
            val scanFilter = ScanFilter.Builder().setDeviceAddress(address).build()
            val deviceFilter = BluetoothLeDeviceFilter.Builder().setScanFilter(scanFilter).build()
            AssociationRequest.Builder().addDeviceFilter(deviceFilter).setSingleDevice(true).build()
        } catch (e: IllegalArgumentException) {
            companionAssociationInProgress = false
            Log.e(BLU_COMPANION_LOG_TAG, "Adresse Shelly invalide pour association compagnon", e)
            return false
        }

        val callback = object : CompanionDeviceManager.Callback() {
            // Older systems report through onDeviceFound and newer ones through
            // onAssociationPending. Both open the chooser, and its pending flag stops a second
            // call from opening it again.
            @Deprecated("Deprecated in Java")
            override fun onDeviceFound(chooserLauncher: IntentSender) {
                launchShellyCompanionChooser(chooserLauncher)
            }
            override fun onAssociationPending(intentSender: IntentSender) {
                launchShellyCompanionChooser(intentSender)
            }
            override fun onAssociationCreated(associationInfo: AssociationInfo) {
                // The associated MAC address is read only on Android 13 and later; earlier
                // versions fall back to the pending request address.
                val associatedAddress = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    associationInfo.deviceMacAddress?.toString()
                } else {
                    null
                }
                finishShellyCompanionAssociation(associatedAddress ?: pendingCompanionAssociationAddress)
            }
            override fun onFailure(errorMessage: CharSequence?) {
                companionAssociationInProgress = false
                companionAssociationChooserPending = false
                Log.e(BLU_COMPANION_LOG_TAG, "Association compagnon echouee: $errorMessage")
                scope.launch { showShellyAssociationFailure(errorMessage) }
            }
        }

        return runCatching {
            val manager = getSystemService(CompanionDeviceManager::class.java)
            // Android 13 and later take the main executor for callbacks; earlier versions use the
            // deprecated overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.associate(associationRequest, mainExecutor, callback)
            } else {
                @Suppress("DEPRECATION")
                manager.associate(associationRequest, callback, null)
            }
            true
        }.onFailure { error ->
            companionAssociationInProgress = false
            companionAssociationChooserPending = false
            Log.e(BLU_COMPANION_LOG_TAG, "Demande association compagnon impossible", error)
            scope.launch {
                snackbarHostState.showSnackbar(
                    message = "Association Android compagnon impossible: ${error.message ?: "erreur systeme"}",
                    duration = SnackbarDuration.Long
                )
            }
        }.getOrDefault(false)
    }

    /**
     * A chooser that is already open is not opened again; a launch failure resets both flow flags.
     */
    private fun launchShellyCompanionChooser(intentSender: IntentSender) {
        if (companionAssociationChooserPending) return
        companionAssociationChooserPending = true
        runCatching {
            companionAssociationLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
        }.onFailure { error ->
            companionAssociationInProgress = false
            companionAssociationChooserPending = false
            Log.e(BLU_COMPANION_LOG_TAG, "Ouverture association compagnon impossible", error)
        }
    }

    /**
     * Accepts the association only when its address equals the stored button address, ignoring
     * case; otherwise it is logged and dropped. A match starts observation and monitoring, and
     * history records whether observation started.
     */
    private fun finishShellyCompanionAssociation(address: String?) {
        companionAssociationInProgress = false
        companionAssociationChooserPending = false
        val expected = store.bluButtonAddress
        val target = address ?: expected
        if (target.isNullOrBlank() || expected.isNullOrBlank() || !target.equals(expected, ignoreCase = true)) {
            Log.w(BLU_COMPANION_LOG_TAG, "Association compagnon ignoree: attendu=$expected obtenu=$target")
            return
        }
        val started = ShellyCompanionDevice.startObserving(this, target)
        startBluetoothMonitoringIfAssociated()
        val status = if (started) "Mode ecran eteint active" else "Association compagnon Shelly enregistree"
        recordHistory("BLUETOOTH", status, pendingCompanionAssociationName ?: store.bluButtonName.orEmpty())
        scope.launch {
            snackbarHostState.showSnackbar(
                message = if (started) "Mode ecran eteint actif. Android reveillera l'app au prochain appui Shelly." else "Shelly associe au systeme, mais observation ecran eteint non confirmee.",
                duration = SnackbarDuration.Long
            )
        }
    }

    /**
     * Reads the address from the platform's association extras: an AssociationInfo on Android 13
     * and later, a BluetoothDevice before that. Any error gives null.
     */
    private fun extractCompanionAssociationAddress(data: Intent?): String? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.getParcelableExtra("android.companion.extra.ASSOCIATION", AssociationInfo::class.java)?.deviceMacAddress?.toString()
            } else {
                @Suppress("DEPRECATION")
                data?.getParcelableExtra<BluetoothDevice>("android.companion.extra.DEVICE")?.address
            }
        }.getOrNull()
    }

    /**
     * On Android 14 and later, opens the full-screen intent settings once when that permission is
     * missing. The stored flag is set before opening, so a failed launch is not retried.
     */
    private fun requestBluFullScreenIntentIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (store.bluFullScreenIntentPrompted) return
            val notificationManager = getSystemService(NotificationManager::class.java)
            if (notificationManager.canUseFullScreenIntent()) return
            store.bluFullScreenIntentPrompted = true
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
        }
    }

    /**
     * Android 8.1 added activity methods for this; older versions use the window flags.
     */
    private fun configureLockScreenPresentation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
    }

    /**
     * Handles the actions other components use to open this activity; unknown or null actions are
     * ignored.
     */
    private fun handleLaunchIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_BLU_BUTTON_DETECTED -> sessionStatus = "Appui Bluetooth detecte ecran eteint"
            ACTION_BLU_SAFETY_PROMPT ->
                bluSafetyPromptRequest = System.currentTimeMillis()
            ACTION_WKF300_LIVE -> {
                if (!store.isWkf300ExternalButtonEnabled()) return
                val eventId = intent.getStringExtra(EXTRA_WKF300_EVENT_ID) ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    sessionStatus = "SOS WKF300 detecte - demarrage live"
                    // A WKF300 live intent forces a restart, so an earlier start for the same
                    // event within LIVE_START_RETRY_MS does not suppress it.
                    startLiveStream(eventId, SosSirenSource.BLUETOOTH, true)
                }
            }
        }
    }

    /**
     * Returns true when it opened a settings screen. It runs only for an associated button without
     * an existing exemption, and only once, because the stored flag is set before launching.
     */
    private fun requestBluBackgroundExecutionIfNeeded(): Boolean {
        if (store.bluButtonAddress.isNullOrBlank()) return false
        if (store.bluBatteryOptimizationPromptedV3) return false
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return false
        store.bluBatteryOptimizationPromptedV3 = true
        val launched = runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            })
        }.isSuccess

        // Fall back to the app details screen when the direct request cannot be shown
        if (!launched) {
            startActivity(Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            ))
        }

        return true
    }

    /**
     * Opens a vendor autostart screen on one manufacturer only, and only when that screen
     * resolves. The flag is stored only after the screen was started, so a failed launch is tried
     * again next time.
     */
    private fun requestBluAutoStartIfNeeded() {
        if (store.bluButtonAddress.isNullOrBlank()) return
        if (store.bluAutoStartPrompted) return
        if (!Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)) return

        val intent = Intent().apply {
            component = ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        }
        if (intent.resolveActivity(packageManager) == null) return
        runCatching {
            Toast.makeText(this, "Activez le demarrage automatique pour FTD84 SOS", Toast.LENGTH_LONG).show()
            startActivity(intent)
            store.bluAutoStartPrompted = true
        }
    }

    /**
     * Restores protection after launch. A pending safety confirmation wins, then the server's
     * active escort. If that request fails, the locally stored escort or SOS is resumed. With no
     * escort, a pending SOS confirmation is checked; otherwise stale local escort state is cleared
     * and a stored SOS is resumed.
     */
    private fun resumeProtectionState() {
        if (!store.isActivated) return
        scope.launch {
            val pendingSafetyType = store.pendingSafetyConfirmationType
            if (pendingSafetyType == "ESCORT") {
                activeEscortId = store.activeEscortId
                sessionStatus = "Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9."
                return@launch
            }
            if (pendingSafetyType == "SOS") {
                sessionStatus = "Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9."
                return@launch
            }
            // A missing URL or token throws inside runCatching and is handled like a network
            // failure.
            val escortResult = runCatching {
                SosApi(store.apiBaseUrl!!).fetchActiveEscort(store.mobileToken!!)
            }
            if (escortResult.isFailure) {
                if (store.activeEscortId != null) {
                    activeEscortId = store.activeEscortId
                    escortDestinationType = store.escortDestinationType
                    escortDestinationLabel = store.escortDestinationLabel
                    escortDestinationAddress = store.escortDestinationAddress
                    escortDestinationLat = store.escortDestinationLat
                    escortDestinationLng = store.escortDestinationLng
                    escortEstimatedArrivalAt = store.escortEstimatedArrivalAt
                    escortSafetyDeadlineAt = store.escortSafetyDeadlineAt
                    escortDistanceMeters = store.escortDistanceMeters
                    escortSafetyMarginMinutes = store.escortSafetyMarginMinutes
                    escortStartedAt = store.escortStartedAt
                    startEscortForegroundServiceIfAllowed(store.activeEscortId!!)
                    sessionStatus = if (store.escortDestinationType == "VIGILANCE") "Vigilance en cours" else "Retour securise en cours"
                    
                } else if (store.activeEventId != null) {
                    startSosForegroundServiceIfAllowed()
                    sessionStatus = "SOS en cours: GPS actif"
                }
                return@launch
            }
            val activeEscort = escortResult.getOrNull()
            if (activeEscort != null) {
                // The server's escort overwrites both the store and the screen state.
                store.activeEscortId = activeEscort.escortSessionId
                store.activeEventId = activeEscort.eventId
                store.escortDestinationType = activeEscort.destinationType
                store.escortDestinationLabel = activeEscort.destinationLabel
                store.escortDestinationAddress = activeEscort.destinationAddress
                store.escortDestinationLat = activeEscort.destinationLat
                store.escortDestinationLng = activeEscort.destinationLng
                store.escortEstimatedArrivalAt = activeEscort.estimatedArrivalAt
                store.escortSafetyDeadlineAt = activeEscort.safetyDeadlineAt
                store.escortDistanceMeters = activeEscort.distanceMeters
                store.escortSafetyMarginMinutes = activeEscort.safetyMarginMinutes
                store.escortTransportMode = activeEscort.transportMode
                store.escortRiskScore = activeEscort.riskScore
                store.escortRiskLevel = activeEscort.riskLevel
                // Example: an unparsable start time keeps a stored positive start, or uses the
                // current time when the stored one is 0.
                store.escortStartedAt = runCatching {
                    Instant.parse(activeEscort.startedAt).toEpochMilli()
                }.getOrDefault(store.escortStartedAt.takeIf { it > 0L } ?: System.currentTimeMillis())
                activeEscortId = activeEscort.escortSessionId
                escortDestinationType = activeEscort.destinationType
                escortDestinationLabel = activeEscort.destinationLabel
                escortDestinationAddress = activeEscort.destinationAddress
                escortDestinationLat = activeEscort.destinationLat
                escortDestinationLng = activeEscort.destinationLng
                escortEstimatedArrivalAt = activeEscort.estimatedArrivalAt
                escortSafetyDeadlineAt = activeEscort.safetyDeadlineAt
                escortDistanceMeters = activeEscort.distanceMeters
                escortSafetyMarginMinutes = activeEscort.safetyMarginMinutes
                escortTransportMode = activeEscort.transportMode
                escortRiskScore = activeEscort.riskScore
                escortRiskLevel = activeEscort.riskLevel
                escortCheckInRequired = MobileInteractionBus.resolveEscortCheckIn(
                    activeEscort.escortSessionId,
                    activeEscort.checkInRequired,
                    activeEscort.checkInRequestedAt,
                    activeEscort.checkInRespondedAt
                )
                
                escortStartedAt = store.escortStartedAt
                escortCompletionSummary = null
                // When the center closed the case and waits for the user, the escort service is
                // not restarted, and the safety prompt status is shown instead.
                if (activeEscort.centerClosedPendingSafety) {
                    store.pendingSafetyConfirmationType = "ESCORT"
                    sessionStatus = "Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9."
                } else {
                    sessionStatus = if (activeEscort.destinationType == "VIGILANCE") "Vigilance en cours" else "Retour securise en cours"
                    
                    startEscortForegroundServiceIfAllowed(activeEscort.escortSessionId)
                }
                return@launch
            }
            // A failing request here counts as having no pending confirmation.
            val pendingSafety = runCatching {
                SosApi(store.apiBaseUrl!!).fetchPendingSafetyConfirmation(store.mobileToken!!)
            }.getOrNull()
            if (pendingSafety?.eventType == "SOS") {
                store.activeEventId = pendingSafety.eventId
                store.pendingSafetyConfirmationType = "SOS"
                sessionStatus = "Traitement centre cl\u00f4tur\u00e9. Confirmez votre s\u00e9curit\u00e9."
                return@launch
            }
            // Reached when the server reports no escort. The local escort state is then stale and
            // is reset to the defaults the state fields start with.
            if (store.activeEscortId != null) {
                clearActiveEscortState(store)
                store.activeEventId = null
                activeEscortId = null
                escortDestinationType = null
                escortTransportMode = "AUTO_UNKNOWN"
                escortRiskScore = 0
                escortRiskLevel = "NORMAL"
                escortCheckInRequired = false
                escortDestinationLabel = null
                escortDestinationAddress = null
                escortDestinationLat = null
                escortDestinationLng = null
                escortEstimatedArrivalAt = null
                escortSafetyDeadlineAt = null
                escortDistanceMeters = 0
                escortSafetyMarginMinutes = 0
                escortStartedAt = 0L
            }
            if (store.activeEventId != null) {
                startSosForegroundServiceIfAllowed()
                sessionStatus = "SOS en cours: GPS actif"
            }
        }
    }

    /**
     * Starts a help request; it needs activation and a NORMAL flow. REQUEST_SENT and the start
     * time are persisted before any network call, so a restart can resume the request. It is then
     * sent with the last known position, or without one when the permission is missing or the
     * lookup fails.
     */
    internal fun requestHelp() {
        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application avant de demander de l'aide") }
            return
        }
        if (helpFlowState != HelpFlowState.NORMAL) return

        helpFlowState = HelpFlowState.REQUEST_SENT
        helpFlowStartedAt = System.currentTimeMillis()
        helpConnectionRetrying = false
        persistHelpFlow()
        val helpSessionId = java.util.UUID.randomUUID().toString()
        store.helpHistorySessionId = helpSessionId
        recordHistory(
            "HELP",
            "Demande d’aide lancée",
            "Connexion au centre en cours.",
            HistorySessionRef.sos(helpSessionId, HistorySessionStage.STARTED),
        )
        // Cancels any previous send before launching, so only the latest request job runs.
        fun sendHelp(latitude: Double?, longitude: Double?, accuracyMeters: Float?) {
            helpRequestJob?.cancel()
            helpRequestJob = scope.launch {
                sendHelpRequest(latitude, longitude, accuracyMeters)
            }
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            fusedLocation.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                }
                sendHelp(location?.latitude, location?.longitude, location?.accuracy)
            }.addOnFailureListener {
                sendHelp(null, null, null)
            }
        } else {
            sendHelp(null, null, null)
        }
    }

    /**
     * Restores the persisted help state. A non-NORMAL state without a stored event id is cleared.
     * Otherwise polling restarts, and an active assistance resumes the live stream.
     */
    private fun resumeHelpFlow() {
        val savedEventId = store.helpRequestEventId
        helpFlowState = store.helpFlowState
        helpFlowStartedAt = store.helpFlowStartedAt
        if (helpFlowState == HelpFlowState.NORMAL) return

        if (savedEventId.isNullOrBlank()) {
            clearHelpFlow()
            return
        }

        helpStatusJob?.cancel()
        helpStatusJob = null
        startHelpStatusPolling(savedEventId)
        if (helpFlowState == HelpFlowState.ASSISTANCE_ACTIVE) {
            startLiveStream(savedEventId)
        }
    }

    /**
     * Polls every HELP_STATUS_POLL_MS while this event is the stored request and the flow is not
     * NORMAL; a running poll is kept, so repeated calls do not start parallel loops. A failed poll
     * marks the connection as retrying once HELP_ACK_TIMEOUT_MS has passed since the start.
     * Example: a request started 16 seconds ago with a failing poll sets retrying.
     */
    internal fun startHelpStatusPolling(eventId: String) {
        if (helpStatusJob?.isActive == true) return
        // Polls the server every 3 seconds while this request is still the active one.
        helpStatusJob = scope.launch {
            while (store.helpRequestEventId == eventId && helpFlowState != HelpFlowState.NORMAL) {
                val status = runCatching {
                    // requireNotNull throws inside runCatching when credentials are missing, which
                    // counts as a failed poll.
                    SosApi(requireNotNull(store.apiBaseUrl)).fetchHelpRequestStatus(requireNotNull(store.mobileToken), eventId)
                }
                status.onSuccess { currentStatus ->
                    helpConnectionRetrying = false
                    // A success maps the server status to a flow state, and the live stream starts
                    // when the center is connected or assisting; startLiveStream drops repeats
                    // within its retry window.
                    val nextState = helpFlowStateForServerStatus(currentStatus.status)
                    updateHelpFlowState(nextState, eventId)
                    if (nextState == HelpFlowState.CENTER_CONNECTED || nextState == HelpFlowState.ASSISTANCE_ACTIVE) {
                        startLiveStream(eventId)
                    }
                }
                if (status.isFailure && System.currentTimeMillis() - helpFlowStartedAt >= HELP_ACK_TIMEOUT_MS) {
                    helpConnectionRetrying = true
                }
                delay(HELP_STATUS_POLL_MS)
            }
        }
    }

    /**
     * An unchanged state only checks the acknowledgement timeout while in REQUEST_SENT. A change
     * records history for the connected and active states, persists the state and starts the live
     * stream; NORMAL clears the flow and stops the stream.
     */
    private fun updateHelpFlowState(nextState: HelpFlowState, eventId: String) {
        if (nextState == helpFlowState) {
            if (nextState == HelpFlowState.REQUEST_SENT && System.currentTimeMillis() - helpFlowStartedAt >= HELP_ACK_TIMEOUT_MS) {
                helpConnectionRetrying = true
            }
            return
        }
        helpFlowState = nextState
        when (nextState) {
            HelpFlowState.CENTER_CONNECTED -> {
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "HELP",
                    "Centre connecté",
                    "Un opérateur analyse votre situation.",
                    HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.UPDATE),
                )
                persistHelpFlow()
                startLiveStream(eventId)
            }
            HelpFlowState.ASSISTANCE_ACTIVE -> {
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "SOS",
                    "Assistance active",
                    "Le centre Veloria prend en charge la demande.",
                    HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.UPDATE),
                )
                persistHelpFlow()
                startLiveStream(eventId)
            }
            HelpFlowState.NORMAL -> {
                clearHelpFlow()
                stopLiveStream()
            }
            HelpFlowState.REQUEST_SENT -> persistHelpFlow()
            else -> {}
        }
    }

    /**
     * Without a server event id the request is only cleared locally. Otherwise the server
     * cancellation must succeed first; on failure the flow stays and the error is shown.
     */
    private fun cancelHelpRequest() {
        val eventId = store.helpRequestEventId
        if (eventId.isNullOrBlank()) {
            val sessionId = store.helpHistorySessionId
            recordHistory("HELP", "Demande d’aide annulée", session = sessionId?.let { HistorySessionRef.sos(it, HistorySessionStage.CANCELLED) })
            clearHelpFlow()
            return
        }
        scope.launch {
            try {
                SosApi(requireNotNull(store.apiBaseUrl)).cancelHelpRequest(requireNotNull(store.mobileToken), eventId)
                val sessionId = store.helpHistorySessionId
                recordHistory(
                    "HELP",
                    "Demande d’aide annulée",
                    session = HistorySessionRef.sos(sessionId ?: eventId, HistorySessionStage.CANCELLED),
                )
                clearHelpFlow()
                stopLiveStream()
            } catch (error: Exception) {
                snackbarHostState.showSnackbar("Annulation impossible: ${error.message}")
            }
        }
    }

    /**
     * Returns true for the duress or security code and false for anything else. Duress is checked
     * first, so it wins when both codes are equal. It reports DURESS to the server and leaves the
     * help flow running.
     */
    internal fun confirmHelpCancellation(code: String): Boolean {
        val securityCode = store.escortSecurityCode
        val duressCode = store.escortDuressCode
        return when (code) {
            // The duress code is accepted like a cancellation but silently reports DURESS instead of cancelling.
            duressCode -> {
                val eventId = store.helpRequestEventId
                if (!eventId.isNullOrBlank()) {
                    scope.launch {
                        runCatching {
                            SosApi(requireNotNull(store.apiBaseUrl)).sendStatusUpdate(
                                requireNotNull(store.mobileToken),
                                eventId,
                                "DURESS",
                                "Code contrainte saisi lors d'une tentative d'annulation"
                            )
                        }
                    }
                }
                true
            }

            securityCode -> {
                cancelHelpRequest()
                true
            }

            else -> false
        }
    }

    internal fun persistHelpFlow() {
        store.helpFlowState = helpFlowState
        store.helpFlowStartedAt = helpFlowStartedAt
    }

    /**
     * Resets every help field in memory and in the store and cancels both jobs. It also forgets
     * the last live start, so a new request can start the stream at once.
     */
    private fun clearHelpFlow() {
        helpRequestJob?.cancel()
        helpRequestJob = null
        helpStatusJob?.cancel()
        helpStatusJob = null
        helpFlowState = HelpFlowState.NORMAL
        helpFlowStartedAt = 0L
        helpConnectionRetrying = false
        pendingLiveStart = null
        lastLiveStartEventId = null
        lastLiveStartAttemptAt = 0L
        store.helpFlowState = HelpFlowState.NORMAL
        store.helpFlowStartedAt = 0L
        store.helpRequestEventId = null
        store.helpHistorySessionId = null
    }

    /**
     * Sends the SOS without waiting for a new fix: it uses a recent cached one if present and
     * marks reliability LOST otherwise. Success starts the SOS service with location refinement.
     * Failure logs the error and tries the SIA fallback, whose exceptions runCatching absorbs. The
     * in-progress flag clears in every case.
     */
    internal fun triggerSos() {
        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application d'abord") }
            return
        }
        sosRequestInProgress = true
        sessionStatus = "Envoi immediat du SOS..."
        val initialFix = criticalLocation.peekRecentFix()
        scope.launch {
            try {
                val workflow = ProtectionWorkflow(store)
                val result = workflow.triggerSos(
                    latitude = initialFix?.latitude,
                    longitude = initialFix?.longitude,
                    accuracyMeters = initialFix?.accuracy,
                    gpsReliability = (initialFix?.reliability() ?: GpsReliability.LOST).name,
                    batteryPercent = batteryLevel()
                )
                sessionStatus = "SOS envoye: ${result.eventId}"
                historyEntries = readAppHistory(store)
                startSosForegroundServiceIfAllowed(result.eventId, refineLocation = true, sirenSource = SosSirenSource.SCREEN)
                snackbarHostState.showSnackbar("SOS confirme. Le centre est prevenu.", duration = SnackbarDuration.Long)
            } catch (exception: Exception) {
                sessionStatus = "SOS impossible: ${exception.message}"
                recordHistory("ERROR", "Echec de l'envoi SOS", exception.message.orEmpty())
                // Launched separately so the fallback send does not wait for this snackbar.
                scope.launch { snackbarHostState.showSnackbar("Echec de l'envoi SOS principal: ${exception.message}") }
                runCatching {
                    sendImmediateMobileSiaFallback(
                        reason = "Echec envoi SOS principal: ${exception.message ?: "backend indisponible"}",
                        initialFix = initialFix
                    )
                }
            } finally {
                sosRequestInProgress = false
            }
        }
    }

    /**
     * Starts an escort after the activation and camera/microphone checks. escortStartStage blocks
     * a second start, and a stored active escort blocks a new one. The stage shows LOCATING while
     * a fix is found and CONFIRMING during the server call, and returns to null in every outcome.
     */
    fun startEscort(draft: EscortDraft) {

        if (!store.isActivated) {
            scope.launch { snackbarHostState.showSnackbar("Activez l'application d'abord") }
            return
        }
        if (!hasMediaPermissions()) {
            ensurePermissions()
            sessionStatus = "Camera et micro requis pour le SOS automatique"
            scope.launch {
                snackbarHostState.showSnackbar(
                    "Autorisez la camera et le micro, puis relancez l'escorte.",
                    duration = SnackbarDuration.Long,
                )
            }
            return
        }
        if (escortStartStage != null) return
        if (store.activeEscortId != null) return

        escortStartStage = EscortStartStage.LOCATING
        sessionStatus = "Activation du retour securise..."
        scope.launch {
            try {
                val startedAtMs = SystemClock.elapsedRealtime()
                // Use the quick start fix when there is one, otherwise wait for a high-accuracy fix.
                val offlineFix = criticalLocation.findEscortStartFix()
                val fix = offlineFix ?: criticalLocation.collectHighAccuracyFix(forEscortStart = true)
                Log.i(
                    "EscortStart",
                    "GPS duration_ms=${SystemClock.elapsedRealtime() - startedAtMs} cached=${offlineFix != null} available=${fix != null}",
                )
                // Without any fix the escort is not started and no server call is made.
                if (fix == null) {
                    sessionStatus = "Activation impossible: position GPS indisponible"
                    scope.launch { showEscortStartUnavailableSnackbar() }
                    return@launch
                }
                escortStartStage = EscortStartStage.CONFIRMING
                val serverStartedAtMs = SystemClock.elapsedRealtime()
                val started = ProtectionWorkflow(store).startEscort(
                    destinationType = draft.destinationType,
                    destinationLabel = draft.destinationLabel,
                    destinationAddress = draft.destinationAddress,
                    destinationLat = draft.destinationLat,
                    destinationLng = draft.destinationLng,
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    accuracy = fix.accuracy,
                    quality = fix.reliability().name,
                    battery = batteryLevel(),
                    network = if (networkConnected) "CONNECTED" else "AUCUN",
                    hour = currentLocalHour(),
                    expectedDuration = draft.estimatedDurationMinutes,
                    safetyMarginMinutes = draft.safetyMarginMinutes,
                    routeProfile = draft.routeProfile,
                )
                Log.i(
                    "EscortStart",
                    "Server confirmation duration_ms=${SystemClock.elapsedRealtime() - serverStartedAtMs}",
                )
                activeEscortId = started.escortSessionId
                escortDestinationType = started.destinationType
                escortDestinationLabel = started.destinationLabel
                escortDestinationAddress = started.destinationAddress
                escortDestinationLat = started.destinationLat
                escortDestinationLng = started.destinationLng
                escortEstimatedArrivalAt = started.estimatedArrivalAt
                escortSafetyDeadlineAt = started.safetyDeadlineAt
                escortDistanceMeters = started.distanceMeters
                escortSafetyMarginMinutes = started.safetyMarginMinutes
                escortTransportMode = started.transportMode
                escortRiskScore = started.riskScore
                escortRiskLevel = started.riskLevel
                // The bus decides from the server's flag and times whether a check-in is still
                // pending.
                escortCheckInRequired = MobileInteractionBus.resolveEscortCheckIn(
                    sessionId = started.escortSessionId,
                    required = started.checkInRequired,
                    requestedAt = started.checkInRequestedAt,
                    respondedAt = started.checkInRespondedAt,
                )
                escortStartedAt = store.escortStartedAt
                escortCompletionSummary = null
                val isVigilance = started.destinationType == "VIGILANCE"
                sessionStatus = if (isVigilance) "Vigilance active" else "Retour securise actif"
                historyEntries = readAppHistory(store)
                startEscortForegroundServiceIfAllowed(started.escortSessionId)
                // Vibration pattern: no delay, 220 ms on, 160 ms off, 220 ms on, played once.
                vibrate(longArrayOf(0, 220, 160, 220))
            } catch (error: Exception) {
                sessionStatus = "Activation du retour securise impossible"
                recordHistory("ERROR", "Echec du retour securise", error.message.orEmpty())
                scope.launch {
                    snackbarHostState.showSnackbar(error.message ?: "Activation du retour securise impossible")
                }
            } finally {
                escortStartStage = null
            }
        }
    }

    /**
     * Returns true once the code is accepted and completion has started, before the server
     * answers. Returns false for a completion already running, no active escort or a wrong code.
     * When both codes are equal, a match counts as duress.
     */
    fun completeEscort(code: String): Boolean {
        if (escortCompletionInProgress) return false
        val escortId = store.activeEscortId ?: return false
        val safetyPinOk = code == store.escortSecurityCode
        val duressPinOk = code == store.escortDuressCode
        val isDuress = duressPinOk
        if (!safetyPinOk && !duressPinOk) {
            scope.launch { snackbarHostState.showSnackbar("Code de securite incorrect") }
            return false
        }
        escortCompletionInProgress = true
        val historyRef = HistorySessionRef.escort(
            escortId,
            store.escortDestinationType,
            HistorySessionStage.FINISHED,
            store.escortDestinationLabel
        )
        val normalCompletionTitle = if (historyRef.kind == HistorySessionKind.VIGILANCE) {
            "Validation de la vigilance en cours..."
        } else {
            "Validation de l'arrivee en cours..."
        }
        sessionStatus = normalCompletionTitle
        scope.launch {
            try {
                val completionStartedAt = SystemClock.elapsedRealtime()
                // The final location is sent first. Its errors are swallowed, so completion
                // continues without it.
                sendFinalEscortLocation(escortId)
                val gpsCompletedAt = SystemClock.elapsedRealtime()
                Log.i("EscortCompletion", "Final GPS duration_ms=${gpsCompletedAt - completionStartedAt}")
                val baseUrl = store.apiBaseUrl!!
                val api = SosApi(baseUrl)
                val result = api.completeEscort(
                    isDuress,
                    when {
                        isDuress -> "Retour confirme"
                        historyRef.kind == HistorySessionKind.VIGILANCE -> "Je suis en securite - fin vigilance"
                        else -> "Je suis arrive"
                    },
                    escortId,
                    store.mobileToken!!,
                )
                Log.i(
                    "EscortCompletion",
                    "Server confirmation duration_ms=${SystemClock.elapsedRealtime() - gpsCompletedAt}"
                )
                // With silentPanic, the screen shows a normal arrival while the live stream starts
                // for the stored event. Only the escort id and type are reset in screen state.
                if (result.silentPanic) {
                    // Silent panic: the user sees a normal arrival while the live stream starts.
                    clearActiveEscortState(store)
                    activeEscortId = null
                    escortDestinationType = null
                    sessionStatus = "Arrivee confirmee"
                    recordHistory("SAFE", "Arrivée confirmée", "Confirmation transmise au centre.", historyRef)
                    startLiveStream(store.activeEventId!!)
                    snackbarHostState.showSnackbar("Arrivee confirmee")
                } else {
                    // The summary is built from the store before clearActiveEscortState wipes the
                    // escort fields.
                    val summary = buildEscortCompletionSummary(store)
                    store.escortCompletionSummaryJson = encodeEscortCompletionSummary(summary)
                    escortCompletionSummary = summary
                    clearActiveEscortState(store)
                    activeEscortId = null
                    escortDestinationType = null
                    escortDestinationLabel = null
                    escortDestinationAddress = null
                    escortDestinationLat = null
                    escortDestinationLng = null
                    escortEstimatedArrivalAt = null
                    escortSafetyDeadlineAt = null
                    escortDistanceMeters = 0
                    escortSafetyMarginMinutes = 0
                    escortStartedAt = 0L
                    store.activeEventId = null
                    val completionTitle = when {
                        summary.destinationType == "VIGILANCE" -> "Vigilance terminee"
                        else -> "Escorte terminée"
                    }
                    sessionStatus = completionTitle
                    val completionMessage = escortCompletionMessage(destinationType = summary.destinationType)
                    recordHistory("ESCORT_COMPLETED_OK", completionTitle, completionMessage, historyRef)
                    EscortCompletionNotifier.notify(this@MainActivity, completionMessage, completionTitle)
                    stopLiveStream()
                    stopEscortForegroundService()
                    snackbarHostState.showSnackbar(completionTitle)
                }
            } catch (error: Exception) {
                // On failure the escort stays active, and the user can try again once the
                // in-progress flag clears.
                sessionStatus = "Retour securise actif"
                snackbarHostState.showSnackbar("Confirmation impossible: ${error.message}")
            } finally {
                escortCompletionInProgress = false
            }
        }
        return true
    }

    /**
     * The prompt is hidden at once and shown again if the request fails. A success stores the new
     * risk data; asking for help also starts the live stream for the stored event, with SAFE_CHECK
     * as source.
     */
    internal fun respondToEscortCheckIn(needsHelp: Boolean) {
        val escortId = store.activeEscortId ?: return
        escortCheckInRequired = false
        scope.launch {
            val result = runCatching {
                val api = SosApi(store.apiBaseUrl!!)
                api.respondEscortCheckIn(needsHelp, escortId, store.mobileToken!!)
            }
            result.onSuccess { response ->
                store.escortTransportMode = response.transportMode
                store.escortRiskScore = response.riskScore
                store.escortRiskLevel = response.riskLevel
                escortTransportMode = response.transportMode
                escortRiskScore = response.riskScore
                escortRiskLevel = response.riskLevel
                escortCheckInRequired = MobileInteractionBus.resolveEscortCheckIn(
                    sessionId = escortId,
                    required = response.checkInRequired,
                    requestedAt = response.checkInRequestedAt,
                    respondedAt = response.checkInRespondedAt
                )
                
                if (needsHelp) {
                    store.activeEventId?.let { startLiveStream(it, SosSirenSource.SAFE_CHECK) }
                    sessionStatus = "Demande d'aide transmise"
                } else {
                    sessionStatus = "Retour securise actif"
                }
            }
            result.onFailure { e ->
                escortCheckInRequired = true
                snackbarHostState.showSnackbar("Réponse impossible: ${e.message}")
            }
        }
    }

    /**
     * Clears the summary in the store, in screen state and on the bus.
     */
    internal fun dismissEscortCompletion() {
        store.escortCompletionSummaryJson = ""
        escortCompletionSummary = null
        MobileInteractionBus.clearEscortCompleted()
        sessionStatus = "Prêt pour une nouvelle escorte"
    }

    /**
     * With an active escort, the code is checked again and handled by completeEscort, whose result
     * is returned. Otherwise it confirms the stored SOS as safe or under duress, and returns true
     * even when no event is stored.
     */
    internal fun confirmSafetyCode(code: String): Boolean {
        val isSafeCode = code == store.escortSecurityCode
        val isDuressCode = code == store.escortDuressCode
        if (!isSafeCode && !isDuressCode) return false

        return if (store.activeEscortId != null) {
            completeEscort(code)
        } else {
            if (isDuressCode) {
                markAsSafeUnderDuress()
            } else {
                markAsSafe()
            }
            true
        }
    }

    /**
     * Sends SAFE. Only after the server accepts it does it clear the event, the pending
     * confirmation and the GPS status. It then drops every task queued on handler, including scan
     * timeouts and the delayed companion request, and stops the live stream and the SOS service.
     */
    private fun markAsSafe() {
        val eventId = store.activeEventId ?: return
        scope.launch {
            try {
                val api = SosApi(store.apiBaseUrl!!)
                api.sendStatusUpdate(
                    token = store.mobileToken!!,
                    eventId = eventId,
                    status = "SAFE",
                    comment = "L'utilisateur a indique etre en securite."
                )
                store.activeEventId = null
                store.pendingSafetyConfirmationType = null
                sessionStatus = "Securite confirmee"
                recordHistory("SAFE", "Sécurité confirmée", "Le centre a été informé.", HistorySessionRef.sos(eventId, HistorySessionStage.FINISHED))
                gpsStatus = null
                snackbarHostState.showSnackbar("Centre informe: vous etes en securite.")
                handler.removeCallbacksAndMessages(null)
                stopLiveStream() // Stops the monitoring
                stopSosForegroundService()
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Erreur signal de securite: ${e.message}")
            }
        }
    }

    /**
     * Reports DURESS while showing the same confirmation as markAsSafe. The event stays active,
     * and the live stream is started for it.
     */
    private fun markAsSafeUnderDuress() {
        val eventId = store.activeEventId ?: return
        scope.launch {
            try {
                val api = SosApi(store.apiBaseUrl!!)
                api.sendStatusUpdate(
                    token = store.mobileToken!!,
                    eventId = eventId,
                    status = "DURESS",
                    comment = "Confirmation de securite sous contrainte"
                )
                store.pendingSafetyConfirmationType = null
                sessionStatus = "Securite confirmee"
                recordHistory("SAFE", "Sécurité confirmée", "Confirmation transmise au centre.", HistorySessionRef.sos(eventId, HistorySessionStage.FINISHED))
                snackbarHostState.showSnackbar("Centre informe: vous etes en securite.")
                startLiveStream(eventId)
            } catch (e: Exception) {
                snackbarHostState.showSnackbar("Confirmation impossible: ${e.message}")
            }
        }
    }

    /**
     * Asks the foreground service to start the live stream. Without camera and microphone
     * permission, the request is parked in pendingLiveStart and permissions are requested. Repeats
     * for the same event within LIVE_START_RETRY_MS are ignored unless forceRestart is set.
     * Example: calls at 0 and 5,000 ms for one event send one request; a call at 9,000 ms sends a
     * second.
     */
    internal fun startLiveStream(
        eventId: String,
        sirenSource: SosSirenSource? = null,
        forceRestart: Boolean = false,
    ) {
        if (!hasMediaPermissions()) {
            pendingLiveStart = PendingLiveStart(eventId, sirenSource)
            ensurePermissions()
            sessionStatus = "Permissions camera et micro requises pour le live"
            return
        }
        pendingLiveStart = null
        val now = SystemClock.elapsedRealtime()
        val alreadyStartedRecently =
            !forceRestart &&
                lastLiveStartEventId == eventId &&
                now - lastLiveStartAttemptAt < LIVE_START_RETRY_MS
        if (alreadyStartedRecently) return
        lastLiveStartEventId = eventId
        lastLiveStartAttemptAt = now
        sessionStatus = "Demarrage live WebRTC en service..."
        startSosForegroundServiceIfAllowed(
            eventId = eventId,
            sirenSource = sirenSource,
            forceRestart = forceRestart,
        )
    }

    /**
     * Failures to reach the service are ignored.
     */
    internal fun stopLiveStream() {
        runCatching {
            startService(Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_STOP_LIVE
            })
        }
    }

    /**
     * Saves the choice, forwards it to the service and records the change in history; silent mode
     * below works the same way.
     */
    fun updateSpeakerphoneEnabled(enabled: Boolean) {
        speakerphoneEnabled = enabled
        store.speakerphoneEnabled = enabled
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_SET_SPEAKER
                putExtra(SosForegroundService.EXTRA_SPEAKER_ENABLED, enabled)
            }
            startService(intent)
        }
        recordHistory(
            "SETTINGS",
            "Sortie audio modifiee",
            if (enabled) "Haut-parleur active." else "Haut-parleur desactive."
        )
    }

    fun updateAppSilentModeEnabled(enabled: Boolean) {
        appSilentModeEnabled = enabled
        store.appSilentModeEnabled = enabled
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_SET_APP_SILENT_MODE
                putExtra(SosForegroundService.EXTRA_APP_SILENT_MODE_ENABLED, enabled)
            }
            startService(intent)
        }
        recordHistory(
            "SETTINGS",
            "Mode discret total modifie",
            if (enabled) "Tous les sons de l'application sont neutralises." else "Sons de l'application autorises."
        )
    }

    fun saveEscortCodes(securityCode: String, duressCode: String) {
        store.escortSecurityCode = securityCode
        store.escortDuressCode = duressCode
        // The history entry's state also recomposes the screen, which reads the codes from the store again.
        recordHistory("SETTINGS", "Codes de retour securise modifies")
    }

    /**
     * Clears the pending request in state and on the bus, opens the chat when the user cannot
     * speak, and sends the answer to the service.
     */
    fun answerCanSpeak(request: SpeakRequest, canSpeak: Boolean) {
        pendingSpeakRequest = null
        MobileInteractionBus.clearSpeakRequest(request.id)
        sessionStatus = if (canSpeak) "Reponse centre: je peux parler" else "Reponse centre: je ne peux pas parler"
        
        if (!canSpeak) {
            chatOpen = true
            MobileInteractionBus.openChat()
        }
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_CAN_SPEAK_RESPONSE
                putExtra(SosForegroundService.EXTRA_SPEAK_REQUEST_ID, request.id)
                putExtra(SosForegroundService.EXTRA_CAN_SPEAK, canSpeak)
            }
            startService(intent)
        }
        scope.launch {
            snackbarHostState.showSnackbar(if (canSpeak) "Reponse envoyee: oui" else "Reponse envoyee: non")
        }
    }

    /**
     * Ignores blank text; otherwise trims it and keeps at most 500 characters. The message appears
     * locally before the service sends it, and its id is built from the current milliseconds.
     */
    fun sendChatMessage(text: String) {
        val cleanText = text.trim()
        if (cleanText.isBlank()) return
        val message = MobileChatMessage(
            "mob_${System.currentTimeMillis()}",
            "mobile",
            cleanText.take(500),
            System.currentTimeMillis().toString()
        )
        chatOpen = true
        if (chatMessages.none { it.id == message.id }) chatMessages.add(message)
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_CHAT_MESSAGE
                putExtra(SosForegroundService.EXTRA_CHAT_MESSAGE_ID, message.id)
                putExtra(SosForegroundService.EXTRA_CHAT_TEXT, message.text)
            }
            startService(intent)
        }
    }

    /**
     * Both camera and microphone must be granted.
     */
    fun hasMediaPermissions(): Boolean {
        val required = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        return required.all {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Either location permission is enough here, unlike hasMediaPermissions, which needs both of
     * its permissions.
     */
    private fun hasLocationPermissions(): Boolean {
        val required = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        return required.any {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Starts SosForegroundService with START_SOS when refineLocation is set and START_LIVE
     * otherwise. The default event id is read from the store at call time, and absent values add
     * no extra. A start failure is shown in gpsStatus.
     */
    private fun startSosForegroundServiceIfAllowed(
        eventId: String? = store.activeEventId,
        refineLocation: Boolean = false,
        sirenSource: SosSirenSource? = null,
        forceRestart: Boolean = false
    ) {
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = if (refineLocation) {
                    SosForegroundService.ACTION_START_SOS
                } else {
                    SosForegroundService.ACTION_START_LIVE
                }
                eventId?.let { putExtra(SosForegroundService.EXTRA_EVENT_ID, it) }
                sirenSource?.let { putExtra(SosForegroundService.EXTRA_SIREN_SOURCE, it.name) }
                if (forceRestart) putExtra(SosForegroundService.EXTRA_FORCE_LIVE_RESTART, true)
            }
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { throwable ->
            gpsStatus = "Notification de protection indisponible: ${throwable.message}"
        }
    }

    /**
     * Does nothing without a location permission; a start failure is shown in gpsStatus.
     */
    private fun startEscortForegroundServiceIfAllowed(escortSessionId: String) {
        if (!hasLocationPermissions()) return
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_START_ESCORT
                putExtra(SosForegroundService.EXTRA_ESCORT_SESSION_ID, escortSessionId)
            }
            ContextCompat.startForegroundService(this, intent)
        }.onFailure { throwable ->
            gpsStatus = "Protection en arriere-plan indisponible: ${throwable.message}"
        }
    }

    private fun stopEscortForegroundService() {
        runCatching {
            val intent = Intent(this, SosForegroundService::class.java).apply {
                action = SosForegroundService.ACTION_STOP_ESCORT
            }
            startService(intent)
        }
    }

    fun stopSosForegroundService() {
        runCatching {
            // Without a paired button the service is stopped; otherwise only the live session ends.
            if (store.bluButtonAddress.isNullOrBlank()) {
                stopService(Intent(this, SosForegroundService::class.java))
            } else {
                val intent = Intent(this, SosForegroundService::class.java).apply {
                    action = SosForegroundService.ACTION_STOP_LIVE
                }
                startService(intent)
            }
        }
    }

    /**
     * Saves contacts locally. It syncs only when the part shared with the center changed and the
     * device is activated; a sync error keeps the local copy and says so.
     */
    internal fun saveContacts(jsonContacts: String) {
        val oldSharedContacts = trustedContactsForCenter(emergencyContacts)
        val syncedContacts = trustedContactsForCenter(jsonContacts)
        val contactsChanged = syncedContacts != oldSharedContacts
        store.emergencyContacts = jsonContacts
        emergencyContacts = jsonContacts
        recordHistory("CONTACT", "Contacts mis a jour")
        if (contactsChanged && store.isActivated) {
            scope.launch {
                try {
                    SosApi(store.apiBaseUrl!!).updateEmergencyContacts(
                        token = store.mobileToken!!,
                        deviceId = store.deviceId!!,
                        contacts = syncedContacts
                    )
                    snackbarHostState.showSnackbar("Contacts d'urgence mis a jour")
                } catch (e: Exception) {
                    snackbarHostState.showSnackbar("Sauvegarde locale. Sync impossible: ${e.message}")
                }
            }
        }
    }

    /**
     * Calls back with a fresh last known position. Missing permission triggers a permission
     * request, and a null or stale fix marks GPS unavailable without calling back.
     */
    private fun withLastLocation(callback: (Double, Double, Float?, Float?) -> Unit) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ensurePermissions()
            gpsStatus = "Permission GPS requise"
            return
        }
        fusedLocation.lastLocation
            .addOnSuccessListener { location ->
                if (location == null || !isLocationFresh(location)) {
                    gpsAvailable = false
                    gpsStatus = "Position GPS indisponible"
                    return@addOnSuccessListener
                }
                updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                callback(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener { gpsStatus = "Erreur GPS: ${it.message}" }
    }

    /**
     * Like withLastLocation, but reports every failure through onUnavailable. On an emulator, a
     * fixed test position is used instead of failing.
     */
    private fun withLastLocationOrFallback(onUnavailable: (() -> Unit)? = null, callback: (Double, Double, Float?, Float?) -> Unit) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ensurePermissions()
            gpsStatus = "Permission GPS requise"
            onUnavailable?.invoke()
            return
        }
        fusedLocation.lastLocation
            .addOnSuccessListener { location ->
                if (location == null || !isLocationFresh(location)) {
                    gpsAvailable = false
                    // Emulators usually have no fix, so a fixed test position is used there.
                    if (isLikelyEmulator()) {
                        val lat = DEFAULT_TEST_LATITUDE
                        val lng = DEFAULT_TEST_LONGITUDE
                        updateCurrentLocation(lat, lng, null, null)
                        gpsStatus = "GPS emulateur indisponible: position de test utilisee"
                        callback(lat, lng, null, null)
                    } else {
                        gpsStatus = "Position GPS indisponible"
                        scope.launch { showGpsUnavailableSnackbar() }
                        onUnavailable?.invoke()
                    }
                    return@addOnSuccessListener
                }
                updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
                callback(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener {
                gpsAvailable = false
                if (isLikelyEmulator()) {
                    val lat = DEFAULT_TEST_LATITUDE
                    val lng = DEFAULT_TEST_LONGITUDE
                    updateCurrentLocation(lat, lng, null, null)
                    gpsStatus = "GPS emulateur en erreur: position de test utilisee"
                    callback(lat, lng, null, null)
                } else {
                    gpsStatus = "Erreur GPS: ${it.message}"
                    scope.launch {
                        showGpsErrorSnackbar(it)
                    }
                    onUnavailable?.invoke()
                }
            }
    }

    /**
     * Sends the last known position for an event when that position is fresh.
     */
    private fun sendGps(eventId: String) {
        withLastLocation { lat, lng, accuracy, speed ->
            scope.launch {
                sendGpsCoroutine(eventId, lat, lng, accuracy, speed)
            }
        }
    }

    /**
     * Uses the escort's latest fix, then any recent fix; without either, the heartbeat reports
     * LOST with null coordinates. Failures are swallowed so completion can go on.
     */
    private suspend fun sendFinalEscortLocation(escortId: String) {
        val fix = criticalLocation.latestEscortFix() ?: criticalLocation.peekRecentFix()
        val reliability = fix?.reliability() ?: GpsReliability.LOST
        runCatching {
            SosApi(store.apiBaseUrl!!).sendEscortHeartbeat(
                escortId,
                null,
                fix?.latitude,
                fix?.longitude,
                fix?.accuracy,
                reliability != GpsReliability.LOST,
                fix?.speed,
                reliability.name,
                batteryLevel(),
                if (networkConnected) "CONNECTED" else "AUCUN",
                currentLocalHour(),
                store.mobileToken!!,
                1000L,
            )
        }
    }

    /**
     * Hour from 0 to 23 in the device's time zone.
     */
    private fun currentLocalHour(): Int = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)

    /**
     * Asks for a high-accuracy fix for the screen. Missing permission, location services off, a
     * stale result or a failure mark GPS unavailable but keep the last coordinates.
     */
    private fun refreshCurrentLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gpsAvailable = false
            return
        }
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            gpsAvailable = false
            return
        }
        fusedLocation.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
            if (location == null || !isLocationFresh(location)) {
                gpsAvailable = false
                return@addOnSuccessListener
            }
            updateCurrentLocation(location.latitude, location.longitude, location.accuracy, location.speed)
            }
            .addOnFailureListener { gpsAvailable = false }
    }

    /**
     * Updates the screen position and the trail. Example: a move of 0.00001 degrees on both axes
     * is not added, while 0.00003 in latitude is; past 40 points, the oldest is removed.
     */
    private fun updateCurrentLocation(latitude: Double, longitude: Double, accuracy: Float?, speed: Float?) {
        lastLocationFixAtElapsedRealtime = SystemClock.elapsedRealtime()
        gpsAvailable = LocationManagerCompat.isLocationEnabled(locationManager)
        currentLatitude = latitude
        currentLongitude = longitude
        currentAccuracy = accuracy
        currentSpeed = speed
        // Skip near-duplicate points and keep the trail to the last 40 entries.
        val last = locationTrail.lastOrNull()
        if (last == null || abs(last.latitude - latitude) > 0.00002 || abs(last.longitude - longitude) > 0.00002) {
            locationTrail.add(LocationTrailPoint(latitude, longitude))
            while (locationTrail.size > 40) locationTrail.removeAt(0)
        }
    }

    /** Hands each live navigation fix to the current location until the caller's coroutine is cancelled. */
    internal suspend fun followNavigationFixes() {
        criticalLocation.navigationFixes().collect { updateCurrentLocation(it.latitude, it.longitude, it.accuracy, it.speed) }
    }

    /**
     * Appends to the stored history and reloads the whole list, so the screen matches the store.
     */
    internal fun recordHistory(type: String, title: String, detail: String = "", session: HistorySessionRef? = null) {
        appendAppHistory(store, type, title, detail, session)
        historyEntries = readAppHistory(store)
    }

    /**
     * Values outside 0..100, such as those returned when the property is unsupported, give null.
     */
    fun batteryLevel(): Int? {
        val batteryManager = getSystemService(BATTERY_SERVICE) as BatteryManager
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return level.takeIf { it in 0..100 }
    }

    /**
     * Online means the active network has the internet capability and the system has validated it.
     */
    private fun isNetworkConnected(): Boolean {
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Registers once for internet-capable networks. A registration failure is swallowed and the
     * flag stays false, so a later call can try again.
     */
    private fun registerConnectivityMonitoring() {
        if (connectivityCallbackRegistered) return
        runCatching {
            val request =
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
            connectivityManager.registerNetworkCallback(request, connectivityCallback)
            connectivityCallbackRegistered = true
        }
    }

    /**
     * Runs on the main handler because network callbacks arrive on another thread. Outside an
     * escort, being offline marks the center unreachable and being online clears
     * escortConnectivityLost; during an escort both are left to the reachability loop.
     */
    private fun refreshConnectivityFromSystem() {
        handler.post {
            val connected = runCatching { isNetworkConnected() }.getOrDefault(false)
            networkConnected = connected
            if (!connected && activeEscortId == null) {
                centerReachable = false
            }
            if (connected && activeEscortId == null) {
                escortConnectivityLost = false
            }
        }
    }

    /**
     * Checks the center every 30 seconds; a second call while the loop runs is ignored. A device
     * that is not activated or is offline counts as unreachable without a request.
     */
    private fun startCenterReachabilityMonitoring() {
        if (centerReachabilityJob?.isActive == true || !this::store.isInitialized) return
        centerReachabilityJob =
            scope.launch {
                while (isActive) {
                    val reachable =
                        if (!store.isActivated || !networkConnected) {
                            false
                        } else {
                            runCatching {
                                SosApi(store.apiBaseUrl ?: "https://sos.example")
                                    .testCenterConnection()
                            }.getOrDefault(false)
                        }

                    // During an escort, two consecutive results are needed before the state changes.
                    if (reachable) {
                        centerReachabilitySuccesses += 1
                        centerReachabilityFailures = 0

                        // Example during an escort: after a failure, a first success leaves
                        // centerReachable false and waits 30 seconds, and a second success sets it
                        // true. Outside an escort, one result is enough.
                        if (activeEscortId != null && centerReachabilitySuccesses < 2) {
                            delay(30_000)
                            continue
                        }

                        centerReachable = true

                        // With no SOS or escort active, a reachable center clears any SIA fallback
                        // notice on the bus.
                        if (store.activeEventId == null && activeEscortId == null) {
                            MobileInteractionBus.clearSiaFallback()
                        }

                        if (escortConnectivityLost) {
                            escortConnectivityLost = false
                            snackbarHostState.currentSnackbarData?.dismiss()
                        }
                    } else {
                        centerReachabilityFailures += 1
                        centerReachabilitySuccesses = 0

                        if (activeEscortId != null && centerReachabilityFailures < 2) {
                            delay(30_000)
                            continue
                        }

                        centerReachable = false
                    }

                    delay(30_000)
                }
            }
    }

    /**
     * Also listens for mode changes on Android 9 and later. The receiver is registered as not
     * exported, so only system broadcasts reach it.
     */
    private fun registerLocationProviderMonitoring() {
        if (locationReceiverRegistered) return
        val filter =
            IntentFilter().apply {
                addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    addAction(LocationManager.MODE_CHANGED_ACTION)
                }
            }
        ContextCompat.registerReceiver(
            this,
            locationProvidersReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        locationReceiverRegistered = true
    }

    /**
     * GPS counts as available only with location services on and a fix within
     * GPS_FIX_FRESHNESS_MS. Example: a fix 130 seconds old gives false even with location on.
     * gpsStatus is set only when location is off and is not cleared here.
     */
    private fun refreshGpsAvailability() {
        val locationEnabled = isLocationServiceEnabled()
        val latestFixRecent =
            lastLocationFixAtElapsedRealtime > 0 &&
                SystemClock.elapsedRealtime() - lastLocationFixAtElapsedRealtime <=
                GPS_FIX_FRESHNESS_MS
        gpsAvailable = locationEnabled && latestFixRecent
        if (!locationEnabled) {
            gpsStatus = "GPS désactivé"
        }
    }

    private fun isLocationServiceEnabled(): Boolean =
        runCatching { LocationManagerCompat.isLocationEnabled(locationManager) }
            .getOrDefault(false)

    /**
     * Measures age on the elapsed-realtime clock, so wall-clock changes do not affect it. A
     * negative age, or one over 120 seconds, counts as stale.
     */
    private fun isLocationFresh(location: Location): Boolean {
        val ageNanos =
            SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        return ageNanos in 0..GPS_FIX_FRESHNESS_MS * 1_000_000
    }

    /**
     * Uses VibratorManager on Android 12 and later and does nothing without a vibrator. A repeat
     * index of -1 plays the pattern once.
     */
    private fun vibrate(pattern: LongArray) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VibratorManager::class.java)).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        if (!vibrator.hasVibrator()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }

    /**
     * Requests only the missing permissions, under PERMISSIONS_REQUEST_CODE, so the result reaches
     * onRequestPermissionsResult. Notifications are added on Android 13 and later.
     */
    private fun ensurePermissions() {
        val permissions =
            buildList {
                add(Manifest.permission.ACCESS_FINE_LOCATION)
                add(Manifest.permission.ACCESS_COARSE_LOCATION)
                add(Manifest.permission.CAMERA)
                add(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
                .toTypedArray()

        val missing =
            permissions.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), PERMISSIONS_REQUEST_CODE)
        }
    }

    /**
     * A payload starting with "{" must contain activation_code and api_base_url, or JSONObject
     * throws. Anything else is taken as a bare code for the stored server, or the default one.
     */
    private fun parseActivation(rawPayload: String): ActivationPayload {
        val trimmed = rawPayload.trim()
        return if (trimmed.startsWith("{")) {
            val json = JSONObject(trimmed)
            ActivationPayload(
                json.getString("activation_code"),
                json.getString("api_base_url")
            )
        } else {
            ActivationPayload(
                trimmed,
                store.apiBaseUrl ?: "https://sos.example"
            )
        }
    }



    companion object {
        /**
         * Minimum gap between live starts for the same event.
         */
        private const val LIVE_START_RETRY_MS = 8_000L
        /**
         * Time after a help request starts before missing acknowledgement is shown as retrying.
         */
        private const val HELP_ACK_TIMEOUT_MS = 15_000L
        private const val HELP_REQUEST_RETRY_MS = 5_000L
        /**
         * Interval between help status polls.
         */
        private const val HELP_STATUS_POLL_MS = 3_000L
        /**
         * Interval of the freshness loop on statusHandler.
         */
        private const val STATUS_FRESHNESS_INTERVAL_MS = 15_000L
        private const val PERMISSIONS_REQUEST_CODE = 84
        private const val PERMISSION_ONBOARDING_PREFS = "permission-onboarding"
        private const val PERMISSION_ONBOARDING_COMPLETED_KEY = "completed"
        private const val PERMISSION_ONBOARDING_INTRO_VIDEO_SEEN_KEY = "intro-video-seen"
        /**
         * Maximum age of a fix that counts as current, used by both isLocationFresh and
         * refreshGpsAvailability.
         */
        private const val GPS_FIX_FRESHNESS_MS = 120_000L
        private const val DEFAULT_API_URL = "https://api.example"
        /**
         * Length of each association scan for all three device types.
         */
        private const val BLU_ASSOCIATION_SCAN_MS = 60_000L
        private const val DEFAULT_TEST_LATITUDE = 43.9982
        private const val DEFAULT_TEST_LONGITUDE = 4.8731
        /**
         * Intent actions and extras shared with the other components that open this activity.
         */
        const val ACTION_BLU_BUTTON_DETECTED = "fr.quatania.sos.action.BLU_BUTTON_DETECTED"
        const val ACTION_WKF300_LIVE = "fr.quatania.sos.action.WKF300_LIVE"
        const val EXTRA_WKF300_EVENT_ID = "wkf300_event_id"
        const val EXTRA_BLU_PRESS = "blu_press"
        const val ACTION_BLU_SAFETY_PROMPT = "fr.quatania.sos.action.BLU_SAFETY_PROMPT"
        /**
         * Delay before the automatic companion request queued from onCreate or onResume.
         */
        private const val BLU_COMPANION_AUTO_ASSOCIATION_DELAY_MS = 1_500L
        private const val BLU_COMPANION_LOG_TAG = "ShellyCompanion"
        /**
         * Interval of the client notification loop.
         */
        private const val CLIENT_NOTIFICATION_REFRESH_MS = 15_000L
    }
}
