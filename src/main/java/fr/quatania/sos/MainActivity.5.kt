package fr.quatania.sos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.material3.SnackbarHostState
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.webrtc.MobileWebRtcSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private var activityResumed = false
    private lateinit var safeeCaseRepository: SafeeCaseRepository
    private lateinit var store: SecureDeviceStore
    private lateinit var wkf300Repository: Wkf300Repository
    /**
     * SupervisorJob keeps one failed handler coroutine from cancelling the others. Launched work
     * runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val chatMessages: SnapshotStateList<MobileChatMessage> = mutableStateListOf()
    private val snackbarHostState = SnackbarHostState()

    companion object

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MobileWebRtcSession.prewarm(applicationContext)
        configureLockScreenPresentation()
        store = SecureDeviceStore(this)
        // Defaults to an empty JSON array when no contacts are stored.
        emergencyContacts = store.emergencyContacts ?: "[]"
        safeeCaseRepository = SafeeCaseRepository(this)
        wkf300Repository = Wkf300Repository(this)
        registerConnectivityMonitoring()
        registerLocationProviderMonitoring()
        // The current state is read once after registering the monitors, so it is set even if no
        // change callback fires.
        refreshConnectivityFromSystem()
        refreshGpsAvailability()
        // The escort fields are read from the store after intent handling, so any escort values
        // written during it are picked up.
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
        MobileInteractionBus.setSpeakListener { pendingSpeakRequest = it }
        MobileInteractionBus.setChatListener { update ->
            if (update.open) chatOpen = true
            update.message?.let { message ->
                chatOpen = true
                // A message id already in the list is dropped, so a redelivered message is not
                // shown twice.
                if (chatMessages.none { it.id == message.id }) {
                    chatMessages.add(message)
                }
            }
        }
        MobileInteractionBus.setEscortConnectivityListener { update ->
            escortConnectivityLost = update.lost
            // A lost connection shows the update's own message. Regaining it shows a fixed status.
            sessionStatus = if (update.lost) {
                update.message
            } else {
                "Retour securise actif"
            }
            // Dismisses any visible snackbar so an older message does not stay up next to the new
            // status.
            snackbarHostState.currentSnackbarData?.dismiss()
            scope.launch {
                onEscortConnectivityChanged(this@MainActivity, update)
            }
        }
        MobileInteractionBus.setSiaFallbackListener { update ->
            // Show the SIA fallback status and refresh the stored result and history.
            sessionStatus = update.message
            // The last result is re-read from the store instead of taken from the update.
            mobileSiaLastResult = MobileSiaSendResult.fromJson(store.mobileSiaLastResultJson)
            historyEntries = readAppHistory(store)
            snackbarHostState.currentSnackbarData?.dismiss()
            scope.launch {
                onSiaFallback(this@MainActivity, update)
            }
        }
        MobileInteractionBus.setEscortTimeoutListener { update ->
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            chatOpen = true
            scope.launch {
                onEscortTimeout(this@MainActivity, update)
            }
            // The timeout is cleared right after the launch call returns, so the clear happens
            // before the coroutine body runs on the main dispatcher.
            MobileInteractionBus.clearEscortTimeout(update.eventId)
        }
        MobileInteractionBus.setEscortCompletedListener { update ->
            activeEscortId = null
            escortDestinationType = null
            escortCheckInRequired = false
            escortCompletionSummary = update.summary
            // Only the "VIGILANCE" destination type gets its own wording. Every other type reports
            // an escort end.
            sessionStatus = if (update.summary.destinationType == "VIGILANCE") {
                "Vigilance terminee"
            } else {
                "Escorte terminée"
            }
            historyEntries = readAppHistory(store)
        }
        MobileInteractionBus.setEscortRiskListener { update ->
            escortTransportMode = update.transportMode
            escortRiskScore = update.riskScore
            escortRiskLevel = update.riskLevel
            escortCheckInRequired = update.checkInRequired
            // sessionStatus changes only when a check-in is required. A cleared check-in leaves
            // the current status in place.
            if (update.checkInRequired) {
                sessionStatus = "Vérification de sécurité requise"
            }
        }
        MobileInteractionBus.setProtectionPurgedListener { update ->
            escortCheckInRequired = false
            sessionStatus = update.message
            gpsStatus = null
            // Cleared before the handler coroutine runs, like the escort timeout.
            MobileInteractionBus.clearProtectionPurged()
            scope.launch {
                onProtectionPurged(this@MainActivity, update)
            }
        }
        MobileInteractionBus.setHelpRequestClosedListener { update ->
            val currentEventId = store.helpRequestEventId
            // A close for a different event only clears that entry from the bus and leaves the
            // current help flow and stream running. With no stored event id, any close applies.
            // Both branches clear the entry, so each close is consumed once.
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
        MobileInteractionBus.setBluButtonListener { update ->
            refreshBluButtonState()
            historyEntries = readAppHistory(store)
            when (update.action) {
                "ESCORT_STARTED" -> {
                    // Transport mode and risk values are not re-read here. They are set by the
                    // risk listener.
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
                    onBluButtonAction(this@MainActivity, update)
                }
            }
        }
        MobileInteractionBus.setSafeeCaseListener { update ->
            refreshSafeeCaseState()
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            if (update.action == "SOS_TRIGGERED" || update.action == "SOS_ALREADY_ACTIVE") {
                sosRequestInProgress = false
                // The counter is incremented rather than set, so a repeated SOS still yields a new
                // value.
                homeFocusRequest += 1
                // Falls back to the stored active event id when the update carries none. A blank
                // id starts no stream.
                val eventId = update.eventId ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    startLiveStream(eventId, SosSirenSource.BLUETOOTH)
                }
            }
        }
        MobileInteractionBus.setWkf300Listener { update ->
            refreshWkf300State()
            historyEntries = readAppHistory(store)
            sessionStatus = update.message
            if (update.action == "SOS_TRIGGERED" || update.action == "SOS_ALREADY_ACTIVE") {
                sosRequestInProgress = false
                homeFocusRequest += 1
                val eventId = update.eventId ?: store.activeEventId
                if (!eventId.isNullOrBlank()) {
                    store.activeEventId = eventId
                    // Unlike the Safee case listener, the stream starts here only while
                    // activityResumed is true. Otherwise the event id is still stored.
                    if (activityResumed) {
                        startLiveStream(eventId, SosSirenSource.BLUETOOTH)
                    }
                }
            }
        }
        // Runs before setContent, so the first composition sees the onboarding state.
        refreshPermissionOnboarding(true)
        // Appearance settings live in their own private preferences file, apart from
        // SecureDeviceStore.
        val appearancePrefs = getSharedPreferences("app_appearance", MODE_PRIVATE)
        setContent {
        UrgenceApp(
                store = store,
                prefs = appearancePrefs,
                criticalLocation = criticalLocation,
                triggerCard = { actions -> triggerCard(actions) },
                onEscortStarted = {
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
                    sessionStatus = "Escorte active"
                    historyEntries = readAppHistory(store)
                },
                onEscortStopped = {
                    activeEscortId = null
                    escortDestinationType = null
                    escortCheckInRequired = false
                    escortCompletionSummary = parseEscortCompletionSummary(store.escortCompletionSummaryJson)
                    sessionStatus = null
                    historyEntries = readAppHistory(store)
                },
                onEmergencyContactsChanged = { contacts ->
                    emergencyContacts = contacts
                    store.emergencyContacts = contacts
                    refreshWkf300State()
                },
                onProfilePhotoChanged = {
                    syncProfilePhoto()
                },
                onSendMessage = { text -> sendChatMessage(text) },
                onStopEscort = { stopEscort() },
                onCompleteEscort = { completeEscort() },
                onExtendEscort = { additionalMinutes, additionalDistanceMeters -> extendEscort(additionalMinutes, additionalDistanceMeters) },
                onSendCheckInAction = { action -> sendEscortCheckInAction(action) },
                onRefreshCurrentLocation = { refreshCurrentLocation() },
                onBeaconAssociate = { beaconUrl, code -> associateBeaconFromSettings(beaconUrl, code) },
                onBeaconCheckNow = { triggerBeaconPresenceCheckFromSettings() },
                onTeamsAccept = { teamUserId -> acceptTeamsInviteFromSettings(teamUserId) },
                onTeamsDecline = { teamUserId -> declineTeamsInviteFromSettings(teamUserId) },
                onSetDefaultEscortContacts = { contactIds -> setDefaultEscortContactsFromSettings(contactIds) },
                onExportEscortPackage = { darReference ->
                    scope.launch { exportEscortPackage(this@MainActivity, darReference) }
                },
            )
        }
        resumeProtectionState()
        // Resume the monitoring of the devices that are set up.
        startBluetoothMonitoringIfAssociated()
        startSafeeCaseMonitoringIfEnabled()
        startWkf300MonitoringIfEnabled()
        scheduleStoredBluCompanionAssociationIfNeeded()

        // Load the recent last known location.
        scope.launch { criticalLocation.loadRecentLastKnown() }
        refreshCurrentLocation()
        resumeHelpFlow()
        syncDeviceConfig()
        syncProfilePhoto()
        startNotificationRefresh()
        refreshSafeZones()
        startCenterReachabilityMonitoring()
    }
}
