package fr.quatania.sos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.safee.SafeeCaseScanner
import fr.quatania.sos.ble.wkf300.Wkf300BleForegroundService
import fr.quatania.sos.ble.wkf300.Wkf300BleScanner
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.ShellyBluScanner
import fr.quatania.sos.storage.SecureDeviceStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private lateinit var store: SecureDeviceStore
    private lateinit var safeeCaseRepository: SafeeCaseRepository
    private lateinit var wkf300Repository: Wkf300Repository
    private var associationBluScanner: ShellyBluScanner? = null
    private var associationSafeeScanner: SafeeCaseScanner? = null
    private var associationWkf300Scanner: Wkf300BleScanner? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; work resumes on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private val statusHandler = Handler(Looper.getMainLooper())
    private val snackbarHostState = SnackbarHostState()
    private var helpRequestJob: Job? = null
    private var helpStatusJob: Job? = null
    private var notificationRefreshJob: Job? = null
    private var centerReachabilityJob: Job? = null
    private var activityResumed = false
    private var locationReceiverRegistered = false
    private var connectivityCallbackRegistered = false
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        // Every network change re-reads connectivity and restarts center reachability monitoring.
        override fun onAvailable(network: Network) {
            refreshConnectivityFromSystem()
            startCenterReachabilityMonitoring()
        }

        override fun onLost(network: Network) {
            refreshConnectivityFromSystem()
            startCenterReachabilityMonitoring()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            refreshConnectivityFromSystem()
            startCenterReachabilityMonitoring()
        }
    }
    private val locationProvidersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshGpsAvailability()
        }
    }
    // Periodically refreshes the external button states while the activity is in the foreground.
    private val statusFreshnessRunnable = object : Runnable {
        override fun run() {
            // The store check lets the loop start before the store is set up without touching it.
            if (activityResumed && this@MainActivity::store.isInitialized) {
                refreshBluButtonState()
                refreshSafeeCaseState()
                refreshWkf300State()
            }
            // The runnable reposts itself only while resumed, so the loop ends after onPause
            // clears the flag.
            if (activityResumed) {
                statusHandler.postDelayed(this, STATUS_FRESHNESS_REFRESH_MS)
            }
        }
    }

    companion object

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        activityResumed = true
        // Removing before posting keeps a single refresh chain even if onResume runs again before
        // onPause.
        statusHandler.removeCallbacks(statusFreshnessRunnable)
        statusHandler.post(statusFreshnessRunnable)
        // Nothing to restore until the store has been set up.
        if (!this::store.isInitialized) return
        // Escort state is reloaded from the store on every resume.
        store.activeEscortId.let(::setActiveEscortId)
        store.escortDestinationType.let(::setEscortDestinationType)
        store.escortDestinationLabel.let(::setEscortDestinationLabel)
        store.escortDestinationAddress.let(::setEscortDestinationAddress)
        store.escortDestinationLat.let(::setEscortDestinationLat)
        store.escortDestinationLng.let(::setEscortDestinationLng)
        store.escortEstimatedArrivalAt.let(::setEscortEstimatedArrivalAt)
        store.escortSafetyDeadlineAt.let(::setEscortSafetyDeadlineAt)
        store.escortDistanceMeters.let(::setEscortDistanceMeters)
        store.escortSafetyMarginMinutes.let(::setEscortSafetyMarginMinutes)
        store.escortTransportMode.let(::setEscortTransportMode)
        store.escortRiskScore.let(::setEscortRiskScore)
        store.escortRiskLevel.let(::setEscortRiskLevel)
        store.escortStartedAt.let(::setEscortStartedAt)
        parseEscortCompletionSummary(store.escortCompletionSummaryJson).let(::setEscortCompletionSummary)
        refreshBluButtonState()
        refreshSafeeCaseState()
        refreshWkf300State()
        setHistoryEntries(readAppHistory(store))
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
        refreshAccountCapabilities()
        MobileLogoutJob.schedule(this)
        refreshPermissionOnboarding(autoShow = true)
    }

    override fun onPause() {
        activityResumed = false
        statusHandler.removeCallbacks(statusFreshnessRunnable)
        // Reachability monitoring only runs in the foreground; onResume and the network callbacks
        // start it again.
        centerReachabilityJob?.cancel()
        centerReachabilityJob = null
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing every listener drops the bus's references to this activity once it is
        // destroyed.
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
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
        statusHandler.removeCallbacksAndMessages(null)
        if (connectivityCallbackRegistered) {
            // unregisterNetworkCallback throws if the callback is not registered; the flag is
            // cleared either way.
            runCatching { getConnectivityManager().unregisterNetworkCallback(connectivityCallback) }
            connectivityCallbackRegistered = false
        }
        if (locationReceiverRegistered) {
            // unregisterReceiver throws for a receiver that is not registered, so any failure is
            // ignored.
            runCatching { unregisterReceiver(locationProvidersReceiver) }
            locationReceiverRegistered = false
        }
        super.onDestroy()
    }

    private fun profilePhotoFile(): File = filesDir.resolve("profile-photo.jpg")

    private fun importProfilePhoto(uri: Uri) {
        scope.launch {
            // Decoding runs on the IO dispatcher, and any exception becomes null so the user sees
            // a snackbar instead of a crash.
            val profilePhoto = withContext(Dispatchers.IO) {
                runCatching { decodeProfilePhoto(uri) }.getOrNull()
            }
            if (profilePhoto == null) {
                snackbarHostState.showSnackbar("Photo illisible")
                return@launch
            }
            saveAndUploadProfilePhoto(profilePhoto)
        }
    }

    private fun saveAndUploadProfilePhoto(bitmap: Bitmap) {
        // Without an API base URL or a mobile token the call returns and nothing is sent.
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            uploadProfilePhoto(base, token, bitmap)
        }
    }

    private fun syncProfilePhoto() {
        // Without an API base URL or a mobile token the call returns and nothing is fetched.
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        // A locally stored photo is kept as is.
        if (profilePhotoFile().isFile) return
        scope.launch {
            downloadProfilePhoto(base, token)
        }
    }

    private fun removeProfilePhoto() {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            deleteProfilePhoto(base, token)
        }
    }

    private fun syncDeviceConfig() {
        val base = store.apiBaseUrl ?: return
        val token = store.mobileToken ?: return
        scope.launch {
            runDeviceConfigSync(base, token)
        }
    }

    private fun applyExternalButtonMode() {
        setExternalButtonMode(store.externalButtonMode)
        // Each button type is handled on its own: when disabled, its scanner, scanning flag and
        // service are stopped; when enabled, monitoring is started.
        if (!store.isShellyExternalButtonEnabled) {
            associationBluScanner?.stop()
            setBluButtonScanning(false)
            // startService can throw when the app may not start services; a failed stop request is
            // ignored.
            runCatching {
                startService(Intent(this, SosForegroundService::class.java).setAction("fr.quatania.sos.action.STOP_BLU_MONITOR"))
            }
        } else {
            startBluetoothMonitoringIfAssociated()
            scheduleStoredBluCompanionAssociationIfNeeded()
        }
        if (!store.isWkf300ExternalButtonEnabled()) {
            wkf300Repository.enabled = false
            associationWkf300Scanner?.stop()
            setWkf300Scanning(false)
            Wkf300BleForegroundService.stop(this)
        } else {
            // The repository is marked enabled before startWkf300MonitoringIfEnabled runs.
            wkf300Repository.enabled = true
            startWkf300MonitoringIfEnabled()
        }
        if (!store.isSafeeCaseExternalButtonEnabled()) {
            safeeCaseRepository.enabled = false
            associationSafeeScanner?.stop()
            setSafeeCaseScanning(false)
            SafeeCaseForegroundService.stop(this)
        } else {
            // The repository is marked enabled before startSafeeCaseMonitoringIfEnabled runs.
            safeeCaseRepository.enabled = true
            startSafeeCaseMonitoringIfEnabled()
        }
        // All three states are refreshed after any mode change, enabled or not.
        refreshBluButtonState()
        refreshSafeeCaseState()
        refreshWkf300State()
    }

}
