package fr.quatania.sos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

import com.google.android.gms.location.LocationServices
import com.journeyapps.barcodescanner.ScanContract
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.location.CriticalLocationManager
import fr.quatania.sos.network.AccountCapabilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched on this
     * scope. The scope runs on the main thread, so launched blocks can touch Compose state
     * directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val statusHandler = Handler(Looper.getMainLooper())
    private val networkConnectedState = mutableStateOf(false)
    private val centerReachableState = mutableStateOf(false)
    private val gpsAvailableState = mutableStateOf(false)
    /**
     * All three capabilities start false.
     */
    private val accountCapabilitiesState = mutableStateOf(AccountCapabilities(false, false, false))
    private val showAccountDialogState = mutableStateOf(false)
    private val showAccountLogoutState = mutableStateOf(false)
    private val accountLogoutInProgressState = mutableStateOf(false)
    private val speakerphoneEnabledState = mutableStateOf(true)
    private val appSilentModeEnabledState = mutableStateOf(false)
    private val mobileSiaConfigState = mutableStateOf<MobileSiaConfig?>(null)
    private val mobileSiaLastResultState = mutableStateOf<MobileSiaSendResult?>(null)
    private val pendingSpeakRequestState = mutableStateOf<SpeakRequest?>(null)
    private val chatOpenState = mutableStateOf(false)
    private val activeEscortIdState = mutableStateOf<String?>(null)
    private val escortDestinationTypeState = mutableStateOf<String?>(null)
    private val escortDestinationLabelState = mutableStateOf<String?>(null)
    private val escortDestinationAddressState = mutableStateOf<String?>(null)
    private val escortDestinationLatState = mutableStateOf<Double?>(null)
    private val escortDestinationLngState = mutableStateOf<Double?>(null)
    private val escortEstimatedArrivalAtState = mutableStateOf<String?>(null)
    private val escortSafetyDeadlineAtState = mutableStateOf<String?>(null)
    /**
     * Escort distance, margin and risk score start at 0, and the started-at time starts at 0L.
     */
    private val escortDistanceMetersState = mutableIntStateOf(0)
    private val escortSafetyMarginMinutesState = mutableIntStateOf(0)
    private val escortTransportModeState = mutableStateOf("AUTO_UNKNOWN")
    private val escortRiskScoreState = mutableIntStateOf(0)
    private val escortRiskLevelState = mutableStateOf("NORMAL")
    private val escortCheckInRequiredState = mutableStateOf(false)
    private val escortStartedAtState = mutableStateOf<Long>(0L)
    private val escortCompletionSummaryState = mutableStateOf<EscortCompletionSummary?>(null)
    private val escortConnectivityLostState = mutableStateOf(false)
    private val escortCompletionInProgressState = mutableStateOf(false)
    private val escortStartStageState = mutableStateOf<EscortStartStage?>(null)
    private val sosRequestInProgressState = mutableStateOf(false)
    private val homeFocusRequestState = mutableIntStateOf(0)
    private val helpFlowStateState = mutableStateOf(HelpFlowState.NORMAL)
    private val helpFlowStartedAtState = mutableStateOf<Long>(0L)
    private val helpConnectionRetryingState = mutableStateOf(false)
    private val escortFavoritesState = mutableStateOf<List<EscortFavorite>>(emptyList())
    private val bluButtonAddressState = mutableStateOf<String?>(null)
    private val bluButtonNameState = mutableStateOf<String?>(null)
    private val externalButtonModeState = mutableStateOf("shelly")
    private val mobileAppModeState = mutableStateOf("full")
    private val bluButtonActionConfigsState = mutableStateOf<Map<Int, BluButtonActionConfig>>(emptyMap())
    private val bluButtonLastDetectedAtState = mutableStateOf<Long>(0L)
    private val bluButtonBatteryState = mutableStateOf<Int?>(null)
    private val bluButtonRssiState = mutableStateOf<Int?>(null)
    private val bluButtonScanningState = mutableStateOf(false)
    private val discoveredBluButtonsState = mutableStateOf<List<BluButtonCandidate>>(emptyList())
    private val safeeCaseSnapshotState = mutableStateOf(SafeeCaseSnapshot())
    private val safeeCaseScanningState = mutableStateOf(false)
    private val discoveredSafeeCasesState = mutableStateOf<List<SafeeCaseCandidate>>(emptyList())
    private val wkf300SnapshotState = mutableStateOf(Wkf300Snapshot())
    private val wkf300ScanningState = mutableStateOf(false)
    private val discoveredWkf300DevicesState = mutableStateOf<List<Wkf300Candidate>>(emptyList())
    /**
     * This holds a Long request value, not a flag.
     */
    private val bluSafetyPromptRequestState = mutableStateOf(0L)
    private val historyEntriesState = mutableStateOf<List<HistoryEntry>>(emptyList())
    private val profilePhotoVersionState = mutableIntStateOf(0)
    private val clientNotificationsState = mutableStateOf<List<ClientNotificationState>>(emptyList())
    private val emergencyContactsState = mutableStateOf("[]")
    private val safeZonesState = mutableStateOf<List<SafeZoneState>>(emptyList())
    private val safeZonesSyncingState = mutableStateOf(false)
    private val locationTrail = mutableStateListOf<LocationTrailPoint>()
    internal val chatMessages = mutableStateListOf<MobileChatMessage>()
    internal val snackbarHostState = SnackbarHostState()
    private val onboardingPermissionStateState = mutableStateOf(OnboardingPermissionState())
    private val permissionOnboardingVisibleState = mutableStateOf(false)
    private val permissionOnboardingInitialStepState = mutableStateOf(PermissionOnboardingStep.WELCOME)
    private val permissionOnboardingCorrectionModeState = mutableStateOf(false)
    /**
     * These are lazy because system services and preferences need a Context, and that is not ready
     * while fields are being initialized.
     */
    private val permissionOnboardingPrefs by lazy {
        getSharedPreferences("permission-onboarding", MODE_PRIVATE)
    }
    private val fusedLocation by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val criticalLocation by lazy { CriticalLocationManager.get(this) }
    private val connectivityManager by lazy { getSystemService(ConnectivityManager::class.java) }
    private val locationManager by lazy { getSystemService(LocationManager::class.java) }
    private var pendingBluButtonScan = false
    private var pendingSafeeCaseScan = false
    private var pendingWkf300Scan = false
    private var pendingCompanionAssociationName: String? = null
    private var pendingCompanionAssociationAddress: String? = null
    private var companionAssociationInProgress = false
    private var companionAssociationChooserPending = false

    /**
     * Every callback re-reads connectivity from the system instead of using the network it was
     * given. Losing one network does not mean the device is offline.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshConnectivityFromSystem()
        override fun onLost(network: Network) = refreshConnectivityFromSystem()
        override fun onUnavailable() = refreshConnectivityFromSystem()
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) = refreshConnectivityFromSystem()
    }

    private val locationProvidersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshGpsAvailability()
            // A fresh location is requested only while location services are on. GPS availability
            // is refreshed on every provider change.
            if (isLocationServiceEnabled()) {
                refreshCurrentLocation()
            }
        }
    }

    // Re-checks GPS availability and reschedules itself every 15 seconds.
    private val statusFreshnessRunnable = object : Runnable {
        override fun run() {
            refreshGpsAvailability()
            // Posting this same instance keeps at most one pending run when started once, and
            // removing it from statusHandler stops the loop.
            statusHandler.postDelayed(this, 15000)
        }
    }

    /**
     * Activity result launchers must be registered during initialization, before the activity
     * reaches STARTED, which is why they are property initializers.
     */
    internal val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::activateFromPayload)
    }

    internal val profileGalleryLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let(::importProfilePhoto)
        }

    internal val profileCameraLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            bitmap?.let(::saveAndUploadProfilePhoto)
        }

    /**
     * The grant map is ignored. Onboarding state is recomputed from the system with autoShow off.
     */
    private val onboardingPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            refreshPermissionOnboarding(autoShow = false)
        }

    private val onboardingSettingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            refreshPermissionOnboarding(autoShow = false)
        }

    private val bluetoothPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Snapshot the pending flags and clear them before acting, so each pending scan is
            // resumed or abandoned at most once per permission result.
            val shouldResumeBluScan = pendingBluButtonScan
            val shouldResumeSafeeScan = pendingSafeeCaseScan
            val shouldResumeWkf300Scan = pendingWkf300Scan
            pendingBluButtonScan = false
            pendingSafeeCaseScan = false
            pendingWkf300Scan = false
            // A result that arrives with no scan pending changes nothing.
            if (!shouldResumeBluScan && !shouldResumeSafeeScan && !shouldResumeWkf300Scan) return@registerForActivityResult
            // Grant status is re-read from the system instead of the result map, so scans resume
            // only when every required permission is now held.
            if (missingBluetoothScanPermissions().isEmpty()) {
                if (shouldResumeBluScan) beginBluButtonScan()
                if (shouldResumeSafeeScan) beginSafeeCaseScan()
                if (shouldResumeWkf300Scan) beginWkf300Scan()
            } else {
                // Only the scans that were waiting are reset, so the UI does not stay stuck in a
                // scanning state after a denial.
                if (shouldResumeBluScan) setBluButtonScanning(false)
                if (shouldResumeSafeeScan) setSafeeCaseScanning(false)
                if (shouldResumeWkf300Scan) setWkf300Scanning(false)
                // The notifier may suspend, so it runs on the activity scope instead of inside the
                // callback.
                scope.launch { notifyBluetoothPermissionsMissing(this@MainActivity) }
            }
        }

    private val companionAssociationLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            companionAssociationChooserPending = false
            companionAssociationInProgress = false
            if (result.resultCode == RESULT_OK) {
                // The address from the result intent takes priority; if it yields none, the
                // address saved when the request started is used, and that may itself be null.
                val associationAddress = extractCompanionAssociationAddress(result.data)
                    ?: pendingCompanionAssociationAddress
                finishShellyCompanionAssociation(associationAddress)
            } else {
                scope.launch { notifyCompanionAssociationCancelled(this@MainActivity) }
            }
            // The pending name and address are cleared after success and after cancellation, so
            // they never carry over to a later association.
            pendingCompanionAssociationAddress = null
            pendingCompanionAssociationName = null
        }

    internal val sessionStatus: String
        get() = sessionStatusState.value

}
