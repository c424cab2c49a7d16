/*
 * Assembles the main screen from values and callbacks that the caller owns; MainScreen itself
 * keeps only the pager position and the settings activation payload. The tab bar and the pager
 * share one PagerState: a tap launches OpenTabScroll for that tab's index, and every page change,
 * by tap or swipe, recomputes selectedTab, which highlights the bar item. All the parameters are
 * renamed into one MainScreenPage, which the pager calls for each composed page with that page's
 * scope and index. The overlays are emitted after the Scaffold: chat, speak prompt and check-in
 * first, then the permission onboarding, and the onboarding only while showPermissionOnboarding is
 * true.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.network.AddressSuggestion
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.network.SafeZone
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import kotlinx.coroutines.launch

/** The main screen's tabs, in the tab bar's order. */
enum class MainAppTab(
    val label: String,
    val icon: ImageVector,
) {
    /**
     * Entry order is page order: the pager and the bar both index MainAppTab.entries, so HOME at
     * ordinal 0 is also the page the pager opens on. Moving an entry moves its page, its bar item
     * and every indexOf lookup in MainScreen with it.
     */
    HOME("Accueil", Icons.Filled.Home),
    HISTORY("Historique", Icons.Filled.History),
    /**
     * Its index, 2 with the current order, is handed to the pages as escortTabIndex while an
     * escort is active.
     */
    ESCORT("Escorte", Icons.AutoMirrored.Filled.DirectionsWalk),
    REPERES("Repères", Icons.Filled.Place),
    /**
     * Last entry, so the last page and the rightmost bar item; the label and icon of each entry
     * are what the bar shows.
     */
    SETTINGS("Réglages", Icons.Filled.Settings),
}

/**
 * The app's shell: a pager over the tabs with the tab bar below it and the snackbar host, each
 * page drawn by MainScreenPage. A new focusSosOnOpen value (an SOS raised by a button) brings the
 * home tab back. The centre's requests (chat sheet, "can you speak" prompt, escort check-in) are
 * drawn over the pager and the tab bar by SosHomeOverlays; the permission onboarding by
 * PermissionOnboardingOverlay, from the values given here.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun MainScreen(
    status: String,
    isActivated: Boolean,
    deviceId: String?,
    activationDate: Long,
    apiUrl: String?,
    profilePhotoPath: String?,
    isSosActive: Boolean,
    focusSosOnOpen: Int,
    batteryLevel: Int?,
    currentLatitude: Double?,
    currentLongitude: Double?,
    currentAccuracy: Float?,
    historyEntries: List<AppHistoryEntry>,
    isNetworkConnected: Boolean,
    isGpsAvailable: Boolean,
    isMonitoringReady: Boolean,
    hasMediaPermissions: Boolean,
    permissionOnboardingState: OnboardingPermissionState,
    showPermissionOnboarding: Boolean,
    permissionOnboardingInitialStep: PermissionOnboardingStep,
    permissionOnboardingCorrectionMode: Boolean,
    helpFlowState: HelpFlowState,
    helpFlowStartedAt: Long,
    helpFlowConnectionRetrying: Boolean,
    onRequestHelp: () -> Unit,
    onCancelSos: (String) -> Boolean,
    snackbarHostState: SnackbarHostState,
    onOpenPermissionSettings: () -> Unit,
    onOpenPermissionOnboarding: () -> Unit,
    onOpenPermissionCorrection: (PermissionOnboardingStep) -> Unit,
    accountLabel: String,
    hasRecoverableAccount: Boolean,
    onRegisterAccount: () -> Unit,
    onRecoverOrRepairAccount: () -> Unit,
    mobileSiaConfig: MobileSiaConfig?,
    mobileSiaLastResult: MobileSiaSendResult?,
    mobileSiaSyncedAt: Long,
    onTestMobileSia: suspend () -> Boolean,
    onTestCenterConnection: suspend () -> Boolean,
    onStartSos: () -> Unit,
    onStopSos: (String) -> Boolean,
    bluSafetyPromptRequest: Long,
    escortId: String?,
    escortDestinationType: String?,
    escortDestinationLabel: String?,
    escortDestinationAddress: String?,
    escortDestinationLatitude: Double?,
    escortDestinationLongitude: Double?,
    escortEstimatedArrivalAt: String?,
    escortSafetyDeadlineAt: String?,
    escortDistanceMeters: Int,
    escortSafetyMarginMinutes: Int,
    escortTransportMode: String?,
    escortRiskScore: Int,
    escortRiskLevel: String?,
    escortCheckInRequired: Boolean,
    escortStartedAt: Long,
    escortCompletionSummary: EscortCompletionSummary?,
    escortConnectivityLost: Boolean,
    escortStartStage: EscortStartStage?,
    escortCompletionInProgress: Boolean,
    onStartEscort: (EscortDraft) -> Unit,
    onCheckInEscort: (String) -> Boolean,
    onDismissEscortCompletion: () -> Unit,
    onRespondToEscortCheckIn: (Boolean) -> Unit,
    onNavigateToDestination: suspend (String) -> EscortNavigationData?,
    followNavigationFixes: suspend () -> Unit,
    onSearchAddress: suspend (String, Double, Double) -> List<AddressSuggestion>,
    escortFavorites: List<EscortFavoriteAddress>,
    onSaveEscortFavorite: (EscortFavoriteAddress) -> Unit,
    onDeleteEscortFavorite: (String) -> Unit,
    emergencyContacts: String,
    onSaveEmergencyContact: (String) -> Unit,
    speakerphoneEnabled: Boolean,
    onEnableSpeakerphoneChanged: (Boolean) -> Unit,
    appSilentModeEnabled: Boolean,
    onEnableAppSilentModeChanged: (Boolean) -> Unit,
    escortSecurityCode: String,
    escortDuressCode: String,
    onEscortCodesChanged: (String, String) -> Unit,
    mobileAppMode: String?,
    externalButtonMode: String?,
    bluButtonAddress: String?,
    bluButtonName: String?,
    bluButtonLastDetectedAt: Long,
    bluButtonBattery: Int?,
    bluButtonRssi: Int?,
    bluButtonScanning: Boolean,
    discoveredBluButtons: List<ShellyBluAdvertisement>,
    bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?,
    onStartBluButtonDiscovery: () -> Unit,
    onSelectBluButton: (ShellyBluAdvertisement) -> Unit,
    onRemoveBluButton: () -> Unit,
    safeeCaseSnapshot: SafeeCaseSnapshot?,
    safeeCaseScanning: Boolean,
    discoveredSafeeCases: List<SafeeCaseScanResult>,
    onSafeeCaseEnabledChange: (Boolean) -> Unit,
    onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    onStartSafeeCaseDiscovery: () -> Unit,
    onAssociateSafeeCase: (SafeeCaseScanResult) -> Unit,
    onForgetSafeeCase: () -> Unit,
    onTestSafeeCaseTrigger: () -> Unit,
    wkf300Snapshot: Wkf300Snapshot?,
    wkf300Scanning: Boolean,
    discoveredWkf300Devices: List<Wkf300ScanResult>,
    onStartWkf300Discovery: () -> Unit,
    onConnectWkf300: (Wkf300ScanResult) -> Unit,
    onForgetWkf300: (String?) -> Unit,
    onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
    onUpdateBluButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    pendingSpeakRequest: SpeakRequest?,
    onSpeakRequestHandled: (SpeakRequest, Boolean) -> Unit,
    showChatSheet: Boolean,
    chatMessages: List<MobileChatMessage>,
    onChatSend: (String) -> Unit,
    onChatDismiss: () -> Unit,
    clientNotifications: List<MobileNotification>,
    onDismissClientNotification: (String) -> Unit,
    onAnswerClientNotification: (String) -> Unit,
    safeZones: List<SafeZone>,
    safeZonesSyncing: Boolean,
    onRefreshSafeZones: () -> Unit,
    onSaveSafeZone: (SafeZoneDraft) -> Unit,
    onDeleteSafeZone: (String) -> Unit,
    onScanActivationCode: () -> Unit,
    onActivate: (String) -> Unit,
    onDissociatePhone: () -> Unit,
    onTakeProfilePhoto: () -> Unit,
    onPickProfilePhoto: () -> Unit,
    onRemoveProfilePhoto: () -> Unit,
    onOpenChat: () -> Unit,
    onPermissionIntroVideoSeen: () -> Unit,
    onFinishPermissionOnboarding: () -> Unit,
    onSkipPermissionOnboarding: () -> Unit,
) {
    // Every entry is visible, so page index i always means entries[i]. The page count, the
    // selected tab, the HOME and ESCORT lookups and the page test tags all read this one list, so
    // any filtering of it would have to keep them in step.
    val visibleTabs = MainAppTab.entries
    // The count lambda reads the list size, five with the current entries; the state survives
    // recomposition and starts on page 0, the home tab.
    val pagerState = rememberPagerState { visibleTabs.size }
    // Tied to this composition, so a tab scroll still running when MainScreen leaves composition
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // Keyed on pagerState, so the same lambda is reused across recompositions and handed unchanged
    // to the bar items and the pages. The scroll runs in a launched coroutine because a click
    // handler cannot suspend. For example openTab(MainAppTab.SETTINGS) looks up index 4 and
    // invokes OpenTabScroll with it.
    val openTab: (MainAppTab) -> Unit = remember(pagerState) {
        { tab -> scope.launch { OpenTabScroll(pagerState, visibleTabs.indexOf(tab))() } }
    }
    // Reading currentPage here makes MainScreen recompose whenever the pager lands on another
    // page, whether by swipe, tab tap or the SOS focus effect. The bar highlight and the
    // selectedTab given to the page therefore always follow the pager.
    val selectedTab = visibleTabs[pagerState.currentPage]
    // Each new request (an SOS raised from a Bluetooth button) brings the home tab to the front.
    LaunchedEffect(focusSosOnOpen) {
        // The effect restarts only when the counter changes, so the caller must hand over a new
        // value for each request. The value 0 does nothing, which leaves the first composition on
        // its own page. For example a change from 2 to 3 jumps at once, without animation, to
        // index 0, and receiving 3 again does nothing.
        if (focusSosOnOpen > 0) pagerState.scrollToPage(visibleTabs.indexOf(MainAppTab.HOME))
    }
    // The activation payload typed in the settings survives the page leaving composition.
    val payloadState = rememberSaveable { mutableStateOf("") }
    // Built afresh on every recomposition, so the pages always see current values. A few arguments
    // are derived rather than passed through. escortTabIndex is the ESCORT index, 2, only while
    // escortId is non-null, and -1 otherwise. The account action is the recover-or-repair callback
    // when hasRecoverableAccount is true and the register callback otherwise. The chat shortcut
    // shows while the sheet is open or once any chat message exists, so it stays after the sheet
    // is dismissed. onCancelSos and onStopSos reach the page as onHelpCancel and onSafeCodeSubmit.
    val page = MainScreenPage(
        visibleTabs = visibleTabs,
        status = status,
        isActivated = isActivated,
        hasActiveEvent = isSosActive,
        battery = batteryLevel,
        accuracy = currentAccuracy,
        networkConnected = isNetworkConnected,
        gpsAvailable = isGpsAvailable,
        centerConnected = isMonitoringReady,
        mediaAvailable = hasMediaPermissions,
        helpFlowState = helpFlowState,
        helpFlowStartedAt = helpFlowStartedAt,
        helpConnectionRetrying = helpFlowConnectionRetrying,
        onHelpRequest = onRequestHelp,
        onHelpCancel = onCancelSos,
        onSafeCodeSubmit = onStopSos,
        bluSafetyPromptRequest = bluSafetyPromptRequest,
        escortTabIndex = if (escortId != null) visibleTabs.indexOf(MainAppTab.ESCORT) else -1,
        activeEscortId = escortId,
        escortDestinationType = escortDestinationType,
        escortDestinationLabel = escortDestinationLabel,
        escortEstimatedArrivalAt = escortEstimatedArrivalAt,
        externalButtonMode = externalButtonMode,
        bluButtonAddress = bluButtonAddress,
        bluButtonLastDetectedAt = bluButtonLastDetectedAt,
        openTab = openTab,
        clientNotifications = clientNotifications,
        onNotificationRead = onAnswerClientNotification,
        onNotificationArchive = onDismissClientNotification,
        showChatShortcut = showChatSheet || chatMessages.isNotEmpty(),
        onChatOpen = onOpenChat,
        onAccountAction = if (hasRecoverableAccount) onRecoverOrRepairAccount else onRegisterAccount,
        historyEntries = historyEntries,
        selectedTab = selectedTab,
        escortDestinationAddress = escortDestinationAddress,
        escortDestinationLat = escortDestinationLatitude,
        escortDestinationLng = escortDestinationLongitude,
        escortSafetyDeadlineAt = escortSafetyDeadlineAt,
        escortDistanceMeters = escortDistanceMeters,
        escortSafetyMarginMinutes = escortSafetyMarginMinutes,
        escortTransportMode = escortTransportMode,
        escortRiskScore = escortRiskScore,
        escortRiskLevel = escortRiskLevel,
        escortStartedAt = escortStartedAt,
        escortCompletionSummary = escortCompletionSummary,
        escortConnectivityLost = escortConnectivityLost,
        escortStartStage = escortStartStage,
        escortCompletionInProgress = escortCompletionInProgress,
        latitude = currentLatitude,
        longitude = currentLongitude,
        onEscortStart = onStartEscort,
        onEscortComplete = onCheckInEscort,
        onEscortCompletionDismiss = onDismissEscortCompletion,
        onAddressSearch = onSearchAddress,
        escortFavorites = escortFavorites,
        onEscortFavoriteSave = onSaveEscortFavorite,
        onEscortFavoriteDelete = onDeleteEscortFavorite,
        onSosClick = onStartSos,
        apiBaseUrl = apiUrl,
        onEscortNavigationLoad = onNavigateToDestination,
        followNavigationFixes = followNavigationFixes,
        safeZones = safeZones,
        safeZonesSyncing = safeZonesSyncing,
        onSafeZonesRefresh = onRefreshSafeZones,
        onSafeZoneCreate = onSaveSafeZone,
        onSafeZoneDelete = onDeleteSafeZone,
        emergencyContacts = emergencyContacts,
        onContactsSave = onSaveEmergencyContact,
        onScanClick = onScanActivationCode,
        onActivateClick = onActivate,
        deviceId = deviceId,
        activatedAt = activationDate,
        profilePhotoPath = profilePhotoPath,
        onPhoneDissociate = onDissociatePhone,
        accountActionLabel = accountLabel,
        accountSessionActive = hasRecoverableAccount,
        onProfilePhotoCamera = onTakeProfilePhoto,
        onProfilePhotoGallery = onPickProfilePhoto,
        onProfilePhotoDelete = onRemoveProfilePhoto,
        onCenterConnectionTest = onTestCenterConnection,
        mobileSiaConfig = mobileSiaConfig,
        mobileSiaLastResult = mobileSiaLastResult,
        mobileSiaSyncedAt = mobileSiaSyncedAt,
        onMobileSiaTransmissionTest = onTestMobileSia,
        snackbarHostState = snackbarHostState,
        permissionState = permissionOnboardingState,
        onOpenPermissionOnboarding = onOpenPermissionOnboarding,
        speakerphoneEnabled = speakerphoneEnabled,
        onSpeakerphoneToggle = onEnableSpeakerphoneChanged,
        appSilentModeEnabled = appSilentModeEnabled,
        onAppSilentModeToggle = onEnableAppSilentModeChanged,
        escortSecurityCode = escortSecurityCode,
        escortDuressCode = escortDuressCode,
        onEscortCodesSave = onEscortCodesChanged,
        mobileAppMode = mobileAppMode,
        bluButtonName = bluButtonName,
        bluButtonBattery = bluButtonBattery,
        bluButtonRssi = bluButtonRssi,
        bluButtonScanning = bluButtonScanning,
        discoveredBluButtons = discoveredBluButtons,
        bluButtonActionConfigs = bluButtonActionConfigs,
        onBluButtonScan = onStartBluButtonDiscovery,
        onBluButtonAssociate = onSelectBluButton,
        onBluButtonRemove = onRemoveBluButton,
        onBluButtonActionConfig = onUpdateBluButtonActionConfig,
        safeeCaseSnapshot = safeeCaseSnapshot,
        safeeCaseScanning = safeeCaseScanning,
        discoveredSafeeCases = discoveredSafeeCases,
        onSafeeCaseEnabledChange = onSafeeCaseEnabledChange,
        onSafeeCaseSupervisionChange = onSafeeCaseSupervisionChange,
        onSafeeCaseScan = onStartSafeeCaseDiscovery,
        onSafeeCaseAssociate = onAssociateSafeeCase,
        onSafeeCaseForget = onForgetSafeeCase,
        onSafeeCaseTestTrigger = onTestSafeeCaseTrigger,
        wkf300Snapshot = wkf300Snapshot,
        wkf300Scanning = wkf300Scanning,
        discoveredWkf300Devices = discoveredWkf300Devices,
        onWkf300Scan = onStartWkf300Discovery,
        onWkf300Associate = onConnectWkf300,
        onWkf300Forget = onForgetWkf300,
        onWkf300ProfileEnabledChange = onWkf300ProfileEnabledChange,
        onWkf300AjaxPanicEnabledChange = onWkf300AjaxPanicEnabledChange,
        payloadState = payloadState,
    )
    // The Scaffold places snackbars from the given snackbarHostState and reserves room for the
    // bottom bar. The padding it hands back keeps the pages clear of that bar.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            NavigationBar(modifier = Modifier.testTag("main-tab-bar")) {
                // One item per entry, in list order, selected only for the pager's current tab.
                // The icon has no content description because the label text beside it names the
                // tab.
                visibleTabs.forEach { tab ->
                    NavigationBarItem(
                        selected = tab == selectedTab,
                        onClick = { openTab(tab) },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) { index ->
            val pagerScope = this
            // The tag is built from the enum name, for example page-SETTINGS. Each page is drawn
            // with its own pager scope and index, so one MainScreenPage serves all five pages.
            Box(Modifier.fillMaxSize().testTag("page-${visibleTabs[index].name}")) { page(pagerScope, index) }
        }
    }
    // Emitted after the Scaffold, so the window's root lays it over the whole screen.
    SosHomeOverlays(
        pendingSpeakRequest = pendingSpeakRequest,
        onSpeakRequestHandled = onSpeakRequestHandled,
        showChatSheet = showChatSheet,
        chatMessages = chatMessages,
        onChatSend = onChatSend,
        onChatDismiss = onChatDismiss,
        escortCheckInRequired = escortCheckInRequired,
        onRespondToEscortCheckIn = onRespondToEscortCheckIn,
    )
    // Emitted after SosHomeOverlays, so where both sit in the same layout the onboarding is drawn
    // above them. When the flag goes false, the overlay leaves composition and its remembered
    // state goes with it.
    if (showPermissionOnboarding) {
        // onOpenPermissionCorrection is used only here and receives the step to request; the pages
        // only get onOpenPermissionOnboarding.
        PermissionOnboardingOverlay(
            state = permissionOnboardingState,
            initialStep = permissionOnboardingInitialStep,
            correctionMode = permissionOnboardingCorrectionMode,
            onRequest = onOpenPermissionCorrection,
            onOpenSettings = onOpenPermissionSettings,
            onIntroVideoSeen = onPermissionIntroVideoSeen,
            onFinish = onFinishPermissionOnboarding,
            onLater = onSkipPermissionOnboarding,
        )
    }
}
