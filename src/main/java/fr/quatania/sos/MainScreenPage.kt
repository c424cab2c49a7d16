/*
 * Builds the content of one page in the main screen's tab pager. All screen state and all
 * callbacks come in through the constructor. invoke looks up the tab for a page index and passes a
 * subset of those values to that tab's composable. The class keeps no state of its own; the only
 * mutable value it touches is payloadState, which belongs to the caller and is read and written by
 * the settings tab. The home tab gets a filtered view of escort, button and account data, while
 * the escort and settings tabs get most of the same values unfiltered.
 */
package fr.quatania.sos

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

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

/** Content of one page of the main tab pager; out-of-range pages show the settings tab. */
internal class MainScreenPage(
    private val visibleTabs: List<MainAppTab>,
    private val status: String,
    private val isActivated: Boolean,
    private val hasActiveEvent: Boolean,
    private val battery: Int?,
    private val accuracy: Float?,
    private val networkConnected: Boolean,
    private val gpsAvailable: Boolean,
    private val centerConnected: Boolean,
    private val mediaAvailable: Boolean,
    private val helpFlowState: HelpFlowState,
    private val helpFlowStartedAt: Long,
    private val helpConnectionRetrying: Boolean,
    private val onHelpRequest: () -> Unit,
    private val onHelpCancel: (String) -> Boolean,
    private val onSafeCodeSubmit: (String) -> Boolean,
    private val bluSafetyPromptRequest: Long,
    private val escortTabIndex: Int,
    private val activeEscortId: String?,
    private val escortDestinationType: String?,
    private val escortDestinationLabel: String?,
    private val escortEstimatedArrivalAt: String?,
    private val externalButtonMode: String?,
    private val bluButtonAddress: String?,
    private val bluButtonLastDetectedAt: Long,
    private val openTab: (MainAppTab) -> Unit,
    private val clientNotifications: List<MobileNotification>,
    private val onNotificationRead: (String) -> Unit,
    private val onNotificationArchive: (String) -> Unit,
    private val showChatShortcut: Boolean,
    private val onChatOpen: () -> Unit,
    private val onAccountAction: () -> Unit,
    private val historyEntries: List<AppHistoryEntry>,
    private val selectedTab: MainAppTab,
    private val escortDestinationAddress: String?,
    private val escortDestinationLat: Double?,
    private val escortDestinationLng: Double?,
    private val escortSafetyDeadlineAt: String?,
    private val escortDistanceMeters: Int,
    private val escortSafetyMarginMinutes: Int,
    private val escortTransportMode: String?,
    private val escortRiskScore: Int,
    private val escortRiskLevel: String?,
    private val escortStartedAt: Long,
    private val escortCompletionSummary: EscortCompletionSummary?,
    private val escortConnectivityLost: Boolean,
    private val escortStartStage: EscortStartStage?,
    private val escortCompletionInProgress: Boolean,
    private val latitude: Double?,
    private val longitude: Double?,
    private val onEscortStart: (EscortDraft) -> Unit,
    private val onEscortComplete: (String) -> Boolean,
    private val onEscortCompletionDismiss: () -> Unit,
    private val onAddressSearch: suspend (String, Double, Double) -> List<AddressSuggestion>,
    private val escortFavorites: List<EscortFavoriteAddress>,
    private val onEscortFavoriteSave: (EscortFavoriteAddress) -> Unit,
    private val onEscortFavoriteDelete: (String) -> Unit,
    private val onSosClick: () -> Unit,
    private val apiBaseUrl: String?,
    private val onEscortNavigationLoad: suspend (String) -> EscortNavigationData?,
    private val followNavigationFixes: suspend () -> Unit,
    private val safeZones: List<SafeZone>,
    private val safeZonesSyncing: Boolean,
    private val onSafeZonesRefresh: () -> Unit,
    private val onSafeZoneCreate: (SafeZoneDraft) -> Unit,
    private val onSafeZoneDelete: (String) -> Unit,
    private val emergencyContacts: String,
    private val onContactsSave: (String) -> Unit,
    private val onScanClick: () -> Unit,
    private val onActivateClick: (String) -> Unit,
    private val deviceId: String?,
    private val activatedAt: Long,
    private val profilePhotoPath: String?,
    private val onPhoneDissociate: () -> Unit,
    private val accountActionLabel: String,
    private val accountSessionActive: Boolean,
    private val onProfilePhotoCamera: () -> Unit,
    private val onProfilePhotoGallery: () -> Unit,
    private val onProfilePhotoDelete: () -> Unit,
    private val onCenterConnectionTest: suspend () -> Boolean,
    private val mobileSiaConfig: MobileSiaConfig?,
    private val mobileSiaLastResult: MobileSiaSendResult?,
    private val mobileSiaSyncedAt: Long,
    private val onMobileSiaTransmissionTest: suspend () -> Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val permissionState: OnboardingPermissionState,
    private val onOpenPermissionOnboarding: () -> Unit,
    private val speakerphoneEnabled: Boolean,
    private val onSpeakerphoneToggle: (Boolean) -> Unit,
    private val appSilentModeEnabled: Boolean,
    private val onAppSilentModeToggle: (Boolean) -> Unit,
    private val escortSecurityCode: String,
    private val escortDuressCode: String,
    private val onEscortCodesSave: (String, String) -> Unit,
    private val mobileAppMode: String?,
    private val bluButtonName: String?,
    private val bluButtonBattery: Int?,
    private val bluButtonRssi: Int?,
    private val bluButtonScanning: Boolean,
    private val discoveredBluButtons: List<ShellyBluAdvertisement>,
    private val bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?,
    private val onBluButtonScan: () -> Unit,
    private val onBluButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    private val onBluButtonRemove: () -> Unit,
    private val onBluButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    private val safeeCaseSnapshot: SafeeCaseSnapshot?,
    private val safeeCaseScanning: Boolean,
    private val discoveredSafeeCases: List<SafeeCaseScanResult>,
    private val onSafeeCaseEnabledChange: (Boolean) -> Unit,
    private val onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    private val onSafeeCaseScan: () -> Unit,
    private val onSafeeCaseAssociate: (SafeeCaseScanResult) -> Unit,
    private val onSafeeCaseForget: () -> Unit,
    private val onSafeeCaseTestTrigger: () -> Unit,
    private val wkf300Snapshot: Wkf300Snapshot?,
    private val wkf300Scanning: Boolean,
    private val discoveredWkf300Devices: List<Wkf300ScanResult>,
    private val onWkf300Scan: () -> Unit,
    private val onWkf300Associate: (Wkf300ScanResult) -> Unit,
    private val onWkf300Forget: (String?) -> Unit,
    private val onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    private val onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
    private val payloadState: MutableState<String>,
) {
    // Because this is an operator invoke, an instance can be called like a function, for example
    // page(scope, index), so a fully built MainScreenPage can stand in where pager page content is
    // expected. It reads only constructor values and the page index. Recomposing with a new
    // instance redraws the page entirely from that instance's values; the only remembered objects
    // are the wrappers created below.
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // visibleTabs sets which tab each page index shows. With visibleTabs = [HOME, ESCORT,
        // SETTINGS], page 1 shows the escort tab, and page 5 (or -1) falls back to settings. A tab
        // value that has no branch below reaches the else branch and draws nothing for that page.
        when (visibleTabs.getOrElse(page) { MainAppTab.SETTINGS }) {
                    // The home branch is the only one that filters its inputs. Escort fields are
                    // gated on escortTabIndex, the button address on the Shelly mode, and the
                    // account action on the exact label text.
                    MainAppTab.HOME -> {
                        // onTabSelected is built with remember keyed on openTab, so recompositions
                        // that pass the same openTab reference reuse one OpenEscortTabAction
                        // instead of making a new one each time. onAccountAction is passed only
                        // when accountActionLabel equals exactly "Créer un compte"; any other
                        // label, including one that differs only in case or spacing, gives the
                        // home tab null, while the settings tab always gets the handler.
                        SosHomeTab(
                            status = status,
                            armed = isActivated,
                            alertActive = hasActiveEvent,
                            battery = battery,
                            accuracy = accuracy,
                            networkConnected = networkConnected,
                            gpsAvailable = gpsAvailable,
                            centerConnected = centerConnected,
                            mediaAvailable = mediaAvailable,
                            helpFlowState = helpFlowState,
                            helpFlowStartedAt = helpFlowStartedAt,
                            helpConnectionRetrying = helpConnectionRetrying,
                            onHelpRequest = onHelpRequest,
                            onHelpCancel = onHelpCancel,
                            onSafeCodeSubmit = onSafeCodeSubmit,
                            bluSafetyPromptRequest = bluSafetyPromptRequest,
                            escortActive = escortTabIndex >= 0,
                            escortId = activeEscortId.takeIf {
                                // escortTabIndex works as a sentinel here: any negative value
                                // means no escort. With escortTabIndex = -1, the home tab gets
                                // escortActive = false and a null escortId, even if activeEscortId
                                // still holds an id. With escortTabIndex = 2, the stored id passes
                                // through unchanged, and so does a null id.
                                escortTabIndex >= 0
                            },
                            escortDestinationType = escortDestinationType.takeIf {
                                // The destination type uses the same test as escortId. This way
                                // the home tab never gets destination details while escortActive
                                // is false, so the two flags cannot disagree.
                                escortTabIndex >= 0
                            },
                            escortDestinationLabel = escortDestinationLabel.takeIf {
                                // The label follows the same gate. Its value is not checked for
                                // blank or empty text here; whatever is stored is forwarded once
                                // escortTabIndex is zero or more.
                                escortTabIndex >= 0
                            },
                            escortEstimatedArrivalAt = escortEstimatedArrivalAt.takeIf {
                                // Estimated arrival is gated the same way. On the escort tab
                                // below, this value is passed without the escortTabIndex check, so
                                // the two tabs can differ when the index is negative but the data
                                // is still set.
                                escortTabIndex >= 0
                            },
                            buttonAddress = bluButtonAddress.takeIf {
                                // The address is kept only when externalButtonMode is exactly
                                // "shelly". A null mode or any other string gives null, whatever
                                // bluButtonAddress holds. buttonLastDetectedAt on the next line is
                                // not gated, so the timestamp is forwarded even when the address
                                // is dropped.
                                externalButtonMode == "shelly"
                            },
                            buttonLastDetectedAt = bluButtonLastDetectedAt,
                            onTabSelected = remember(openTab) { OpenEscortTabAction(openTab) },
                            clientNotifications = clientNotifications,
                            onNotificationRead = onNotificationRead,
                            onNotificationArchive = onNotificationArchive,
                            showChatShortcut = showChatShortcut,
                            onChatOpen = onChatOpen,
                            onAccountAction = if (accountActionLabel == "Créer un compte") onAccountAction else null,
                            onSosClick = onSosClick,
                        )
                    }
                    // History gets only the entry list and no callbacks, so nothing on this page
                    // can change historyEntries; updates arrive only through a new MainScreenPage.
                    MainAppTab.HISTORY -> {
                        HistoryTab(entries = historyEntries)
                    }
                    // Unlike the home branch, escort values here are passed as stored, with no
                    // escortTabIndex check. Only the button address keeps its Shelly-mode gate.
                    // Completion, start-stage and connectivity values also reach only this tab.
                    MainAppTab.ESCORT -> {
                        // page and selectedTab are separate inputs, so this page can be drawn
                        // while another tab is the selected one; isSelected tells the escort tab
                        // which case applies. apiBaseUrlProvider is a lambda remembered on
                        // apiBaseUrl, so the child gets the same lambda instance until the URL
                        // changes, and a call returns the URL captured when the lambda was built,
                        // which may be null.
                        QuickEscortTab(
                            armed = isActivated,
                            escortId = activeEscortId,
                            destinationType = escortDestinationType,
                            destinationLabel = escortDestinationLabel,
                            destinationAddress = escortDestinationAddress,
                            destinationLat = escortDestinationLat,
                            destinationLng = escortDestinationLng,
                            estimatedArrivalAt = escortEstimatedArrivalAt,
                            safetyDeadlineAt = escortSafetyDeadlineAt,
                            distanceMeters = escortDistanceMeters,
                            safetyMarginMinutes = escortSafetyMarginMinutes,
                            transportMode = escortTransportMode,
                            riskScore = escortRiskScore,
                            riskLevel = escortRiskLevel,
                            escortStartedAt = escortStartedAt,
                            completionSummary = escortCompletionSummary,
                            connectivityLost = escortConnectivityLost,
                            startStage = escortStartStage,
                            completionInProgress = escortCompletionInProgress,
                            latitude = latitude,
                            longitude = longitude,
                            gpsAvailable = gpsAvailable,
                            centerConnected = centerConnected,
                            buttonAddress = bluButtonAddress.takeIf {
                                // This is the same rule as on the home tab: with mode "shelly" and
                                // address set, the tab gets the address. With mode null or any
                                // other value, it gets null. The settings branch below is not
                                // gated this way.
                                externalButtonMode == "shelly"
                            },
                            buttonLastDetectedAt = bluButtonLastDetectedAt,
                            onStartEscort = onEscortStart,
                            onCompleteEscort = onEscortComplete,
                            onDismissCompletion = onEscortCompletionDismiss,
                            onSearchAddress = onAddressSearch,
                            favorites = escortFavorites,
                            onFavoriteSave = onEscortFavoriteSave,
                            onFavoriteDelete = onEscortFavoriteDelete,
                            onSosClick = onSosClick,
                            apiBaseUrlProvider = remember(apiBaseUrl) { { apiBaseUrl } },
                            isSelected = selectedTab == MainAppTab.ESCORT,
                            onEscortNavigationLoad = onEscortNavigationLoad,
                            followNavigationFixes = followNavigationFixes,
                            showChatShortcut = showChatShortcut,
                            onChatOpen = onChatOpen,
                        )
                    }
                    // The reperes tab combines safe zones with emergency contacts. It shares
                    // onAddressSearch with the escort tab, so both run the same suspend search
                    // function with whatever coordinates each tab passes.
                    MainAppTab.REPERES -> {
                        // latitude and longitude are nullable and are passed on as they are. armed
                        // is the same isActivated flag the other tabs receive, and the safe-zone
                        // list and its syncing flag come straight from the constructor with no
                        // filtering here.
                        ReperesTab(
                            armed = isActivated,
                            safeZones = safeZones,
                            safeZonesSyncing = safeZonesSyncing,
                            latitude = latitude,
                            longitude = longitude,
                            onRefreshSafeZones = onSafeZonesRefresh,
                            onSafeZoneCreate = onSafeZoneCreate,
                            onSafeZoneDelete = onSafeZoneDelete,
                            onSearchAddress = onAddressSearch,
                            emergencyContacts = emergencyContacts,
                            onContactsSave = onContactsSave,
                        )
                    }
                    // Settings gets the ungated values: the raw button mode and address, the
                    // account handler together with its label whatever that label says, and
                    // apiBaseUrl as a plain value rather than the remembered provider used by the
                    // escort tab. It also gets escortFavorites, the same list the escort tab edits
                    // through its save and delete callbacks.
                    MainAppTab.SETTINGS -> {
                        // The payload text lives in the caller's payloadState, not in state local
                        // to this page, so edits survive the page leaving composition. The setter is
                        // remembered with no keys and is built once for this call site.
                        SettingsTab(
                            payload = payloadState.value,
                            onPayloadChange = remember { PayloadUpdater(payloadState) },
                            onScanClick = onScanClick,
                            onActivateClick = onActivateClick,
                            armed = isActivated,
                            deviceId = deviceId,
                            activatedAt = activatedAt,
                            apiBaseUrl = apiBaseUrl,
                            profilePhotoPath = profilePhotoPath,
                            networkConnected = networkConnected,
                            centerConnected = centerConnected,
                            onPhoneDissociate = onPhoneDissociate,
                            accountActionLabel = accountActionLabel,
                            accountSessionActive = accountSessionActive,
                            onAccountAction = onAccountAction,
                            onProfilePhotoCamera = onProfilePhotoCamera,
                            onProfilePhotoGallery = onProfilePhotoGallery,
                            onProfilePhotoDelete = onProfilePhotoDelete,
                            onCenterConnectionTest = onCenterConnectionTest,
                            mobileSiaConfig = mobileSiaConfig,
                            mobileSiaLastResult = mobileSiaLastResult,
                            mobileSiaSyncedAt = mobileSiaSyncedAt,
                            onMobileSiaTransmissionTest = onMobileSiaTransmissionTest,
                            snackbarHostState = snackbarHostState,
                            permissionState = permissionState,
                            onOpenPermissionOnboarding = onOpenPermissionOnboarding,
                            speakerphoneEnabled = speakerphoneEnabled,
                            onSpeakerphoneToggle = onSpeakerphoneToggle,
                            appSilentModeEnabled = appSilentModeEnabled,
                            onAppSilentModeToggle = onAppSilentModeToggle,
                            escortSecurityCode = escortSecurityCode,
                            escortDuressCode = escortDuressCode,
                            onEscortCodesSave = onEscortCodesSave,
                            mobileAppMode = mobileAppMode,
                            buttonMode = externalButtonMode,
                            buttonAddress = bluButtonAddress,
                            buttonName = bluButtonName,
                            buttonLastDetectedAt = bluButtonLastDetectedAt,
                            buttonBattery = bluButtonBattery,
                            buttonRssi = bluButtonRssi,
                            buttonScanning = bluButtonScanning,
                            discoveredButtons = discoveredBluButtons,
                            escortFavorites = escortFavorites,
                            buttonActionConfigs = bluButtonActionConfigs,
                            onButtonScan = onBluButtonScan,
                            onButtonAssociate = onBluButtonAssociate,
                            onButtonRemove = onBluButtonRemove,
                            onButtonActionConfig = onBluButtonActionConfig,
                            safeeCaseSnapshot = safeeCaseSnapshot,
                            safeeCaseScanning = safeeCaseScanning,
                            discoveredSafeeCases = discoveredSafeeCases,
                            onSafeeCaseEnabledChange = onSafeeCaseEnabledChange,
                            onSafeeCaseSupervisionChange = onSafeeCaseSupervisionChange,
                            onSafeeCaseScan = onSafeeCaseScan,
                            onSafeeCaseAssociate = onSafeeCaseAssociate,
                            onSafeeCaseForget = onSafeeCaseForget,
                            onSafeeCaseTestTrigger = onSafeeCaseTestTrigger,
                            wkf300Snapshot = wkf300Snapshot,
                            wkf300Scanning = wkf300Scanning,
                            discoveredWkf300Devices = discoveredWkf300Devices,
                            onWkf300Scan = onWkf300Scan,
                            onWkf300Associate = onWkf300Associate,
                            onWkf300Forget = onWkf300Forget,
                            onWkf300ProfileEnabledChange = onWkf300ProfileEnabledChange,
                            onWkf300AjaxPanicEnabledChange = onWkf300AjaxPanicEnabledChange,
                        )
                    }
                    else -> {}
                }
    }
}
