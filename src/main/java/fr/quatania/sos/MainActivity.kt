package fr.quatania.sos

import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.location.FusedLocationProviderClient
import com.journeyapps.barcodescanner.ScanOptions
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.safee.SafeeCaseScanner
import fr.quatania.sos.ble.wkf300.Wkf300BleScanner
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.storage.SecureDeviceStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class MainActivity : ComponentActivity() {
    private lateinit var store: SecureDeviceStore
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope.
     * Dispatchers.Main runs every launched block on the UI thread, so it may write Compose state
     * directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Both handlers post to the main looper. Keeping two lets removeCallbacksAndMessages on one
     * leave the other's pending work untouched.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val statusHandler = Handler(Looper.getMainLooper())
    private var pendingBluButtonScan = false
    private var associationBluScanner: ShellyBluScanner? = null
    private var associationWkf300Scanner: Wkf300BleScanner? = null
    private var associationSafeeScanner: SafeeCaseScanner? = null
    private var wkf300Repository: Wkf300Repository? = null
    private var safeeCaseRepository: SafeeCaseRepository? = null
    private var pendingWkf300Scan = false
    private var pendingSafeeCaseScan = false
    private var pendingCompanionAssociationAddress: String? = null
    private var pendingCompanionAssociationName: String? = null
    private var companionAssociationChooserPending = false
    private var companionAssociationInProgress = false
    private var companionUpgradeScheduled = false
    private var centerReachabilityJob: Job? = null
    private var centerReachabilityFailures = 0
    private var centerReachabilitySuccesses = 0
    private lateinit var scanner: ActivityResultLauncher<ScanOptions>
    private lateinit var profileGalleryLauncher: ActivityResultLauncher<String>
    private lateinit var profileCameraLauncher: ActivityResultLauncher<Void?>
    private lateinit var onboardingPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var onboardingSettingsLauncher: ActivityResultLauncher<Intent>
    private lateinit var bluetoothPermissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var companionAssociationLauncher: ActivityResultLauncher<IntentSenderRequest>
    /**
     * These start at null, meaning not known yet. Readers should not treat null as false or zero.
     */
    private val sessionStatus = mutableStateOf<SessionStatusDto?>(null)
    private val gpsStatus = mutableStateOf<Boolean?>(null)
    private val currentLatitude = mutableStateOf<Double?>(null)
    private val currentLongitude = mutableStateOf<Double?>(null)
    private val currentAccuracy = mutableStateOf<Int?>(null)
    private val currentSpeed = mutableStateOf<Int?>(null)
    /**
     * Every lateinit field must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkConnected: MutableState<Boolean?>
    private lateinit var centerReachable: MutableState<Boolean?>
    private lateinit var gpsAvailable: MutableState<Boolean?>
    private lateinit var accountCapabilities: MutableState<AccountCapabilitiesDto?>
    private lateinit var showAccountDialog: MutableState<Boolean>
    private lateinit var showAccountLogout: MutableState<Boolean>
    private lateinit var accountLogoutInProgress: MutableState<Boolean>
    private lateinit var speakerphoneEnabled: MutableState<Boolean>
    private lateinit var appSilentModeEnabled: MutableState<Boolean>
    private lateinit var mobileSiaConfig: MutableState<MobileSiaConfig>
    private lateinit var mobileSiaLastResult: MutableState<String>
    /**
     * mutableStateOf only notifies readers when the new value differs. A fresh UUID per request
     * makes two identical requests in a row still count as a change.
     */
    private lateinit var pendingSpeakRequest: MutableState<java.util.UUID?>
    private lateinit var chatOpen: MutableState<Boolean>
    private lateinit var activeEscortId: MutableState<String?>
    private lateinit var escortDestinationType: MutableState<String?>
    private lateinit var escortDestinationLabel: MutableState<String?>
    private lateinit var escortDestinationAddress: MutableState<String?>
    private lateinit var escortDestinationLat: MutableState<Double?>
    private lateinit var escortDestinationLng: MutableState<Double?>
    private lateinit var escortEstimatedArrivalAt: MutableState<String?>
    private lateinit var escortSafetyDeadlineAt: MutableState<String?>
    private lateinit var escortDistanceMeters: MutableIntState
    private lateinit var escortSafetyMarginMinutes: MutableIntState
    private lateinit var escortTransportMode: MutableState<String?>
    private lateinit var escortRiskScore: MutableIntState
    private lateinit var escortRiskLevel: MutableState<String?>
    private lateinit var escortCheckInRequired: MutableState<Boolean>
    private lateinit var escortStartedAt: MutableState<String?>
    private lateinit var escortCompletionSummary: MutableState<String?>
    private lateinit var escortConnectivityLost: MutableState<Boolean>
    private lateinit var escortCompletionInProgress: MutableState<Boolean>
    private lateinit var escortStartStage: MutableState<EscortStartStage?>
    private lateinit var sosRequestInProgress: MutableState<Boolean>
    private lateinit var homeFocusRequest: MutableIntState
    private lateinit var helpFlowState: MutableState<HelpFlowState>
    private lateinit var helpFlowStartedAt: MutableState<Long>
    private lateinit var helpConnectionRetrying: MutableState<Boolean>
    private lateinit var escortFavorites: MutableState<List<FavoritePlaceDto>>
    private lateinit var bluButtonAddress: MutableState<String?>
    private lateinit var bluButtonName: MutableState<String?>
    private lateinit var externalButtonMode: MutableState<String?>
    private lateinit var mobileAppMode: MutableState<String?>
    private lateinit var bluButtonActionConfigs: MutableState<List<BluButtonActionConfig>>
    private lateinit var bluButtonLastDetectedAt: MutableState<String?>
    private lateinit var bluButtonBattery: MutableState<Int?>
    private lateinit var bluButtonRssi: MutableState<Int?>
    private lateinit var bluButtonScanning: MutableState<Boolean>
    private lateinit var discoveredBluButtons: MutableState<List<LocalBluButton>>
    private lateinit var safeeCaseSnapshot: MutableState<SafeeCaseSnapshot?>
    private lateinit var safeeCaseScanning: MutableState<Boolean>
    private lateinit var discoveredSafeeCases: MutableState<List<SafeeCaseScanResult>>
    private lateinit var wkf300Snapshot: MutableState<Wkf300Snapshot?>
    private lateinit var wkf300Scanning: MutableState<Boolean>
    private lateinit var discoveredWkf300Devices: MutableState<List<Wkf300ScanResult>>
    private lateinit var bluSafetyPromptRequest: MutableState<BluSafetyPrompt?>
    private lateinit var historyEntries: MutableState<List<SosHistoryDto>>
    private lateinit var profilePhotoVersion: MutableIntState
    private lateinit var clientNotifications: MutableState<List<ClientNotificationDto>>
    private lateinit var emergencyContacts: MutableState<List<EmergencyContactDto>>
    private lateinit var safeZones: MutableState<List<SafeZoneDto>>
    private lateinit var safeZonesSyncing: MutableState<Boolean>
    /**
     * A snapshot list, so Compose readers recompose on add or remove, not only when the list is
     * replaced.
     */
    private val locationTrail = mutableStateListOf<LocationTrailPoint>()
    private lateinit var chatMessages: androidx.compose.runtime.snapshots.SnapshotStateList<MobileChatMessage>
    private lateinit var snackbarHostState: SnackbarHostState
    private lateinit var onboardingPermissionState: MutableState<PermissionOnboardingState?>
    private lateinit var permissionOnboardingVisible: MutableState<Boolean>
    private lateinit var permissionOnboardingInitialStep: MutableState<PermissionOnboardingStep?>
    private lateinit var permissionOnboardingCorrectionMode: MutableState<Boolean>
    private lateinit var permissionOnboardingPrefs: Lazy<SharedPreferences>

    /**
     * Kept only in memory, never written to the preferences, so it resets whenever the activity
     * instance is recreated.
     */
    private var permissionOnboardingBypassedThisSession = false

    /**
     * Lazy defers each lookup until the first .value. The nullable type covers a service or client
     * that cannot be obtained.
     */
    private lateinit var fusedLocation: Lazy<FusedLocationProviderClient?>
    private lateinit var criticalLocation: Lazy<CriticalLocationManager?>
    private lateinit var connectivityManager: Lazy<ConnectivityManager?>
    /**
     * unregisterNetworkCallback and unregisterReceiver throw IllegalArgumentException for
     * something not registered. These flags record registration state so teardown can be skipped
     * when nothing was registered.
     */
    private var connectivityCallbackRegistered = false
    private var activityResumed = false

    // --- Client notifications auto-refresh -------------------------------
    private var notificationRefreshJob: kotlinx.coroutines.Job? = null
    /**
     * Lazy because an Activity's getSystemService throws IllegalStateException before onCreate,
     * and a field initializer runs earlier than that. The safe cast yields null instead of
     * throwing if the service is missing.
     */
    private val locationManager = lazy { getSystemService(LOCATION_SERVICE) as? LocationManager }
    private var locationReceiverRegistered = false
    /**
     * Measured on the elapsedRealtime clock (milliseconds since boot), so changes to the wall
     * clock do not shift fix age. Zero means no fix has been recorded yet.
     */
    private var lastLocationFixAtElapsedRealtime = 0L

    private var lastLiveStartEventId: String? = null
    private var lastLiveStartAttemptAt: Long = 0L
    private var pendingLiveStart: PendingLiveStart? = null
    private var helpRequestJob: kotlinx.coroutines.Job? = null
    private var helpStatusJob: kotlinx.coroutines.Job? = null
    private lateinit var connectivityCallback: ConnectivityCallback
    private lateinit var locationProvidersReceiver: LocationProvidersReceiver
    private lateinit var statusFreshnessRunnable: StatusFreshnessRunnable


    companion object {
        /**
         * All *_MS values are milliseconds. For example, 120_000L is two minutes and 8_000L is
         * eight seconds.
         */
        private const val LIVE_START_RETRY_MS = 8_000L
        private const val HELP_ACK_TIMEOUT_MS = 15_000L
        private const val HELP_REQUEST_RETRY_MS = 5_000L
        private const val HELP_STATUS_POLL_MS = 3_000L
        private const val STATUS_FRESHNESS_INTERVAL_MS = 15_000L
        private const val PERMISSIONS_REQUEST_CODE = 84
        /**
         * The file name and keys below locate values already stored on the device. Renaming any of
         * them loses the saved flags, so completed onboarding would read as not done.
         */
        private const val PERMISSION_ONBOARDING_PREFS = "permission-onboarding"
        private const val PERMISSION_ONBOARDING_COMPLETED_KEY = "completed"
        private const val PERMISSION_ONBOARDING_INTRO_VIDEO_SEEN_KEY = "intro-video-seen"
        private const val GPS_FIX_FRESHNESS_MS = 120_000L
        private const val DEFAULT_API_URL = "https://api.example"
        private const val BLU_ASSOCIATION_SCAN_MS = 60_000L
        private const val DEFAULT_TEST_LATITUDE = 43.9982
        private const val DEFAULT_TEST_LONGITUDE = 4.8731
        /**
         * Public so other components can build and match these intents. Senders and receivers must
         * use the exact same strings, and a change on one side alone stops delivery.
         */
        const val ACTION_BLU_BUTTON_DETECTED = "fr.quatania.sos.action.BLU_BUTTON_DETECTED"
        const val ACTION_WKF300_LIVE = "fr.quatania.sos.action.WKF300_LIVE"
        const val EXTRA_WKF300_EVENT_ID = "wkf300_event_id"
        const val EXTRA_BLU_PRESS = "blu_press"
        const val ACTION_BLU_SAFETY_PROMPT = "fr.quatania.sos.action.BLU_SAFETY_PROMPT"
        private const val BLU_COMPANION_AUTO_ASSOCIATION_DELAY_MS = 1_500L
        private const val BLU_COMPANION_LOG_TAG = "ShellyCompanion"
        private const val CLIENT_NOTIFICATION_REFRESH_MS = 15_000L
    }
}
