package fr.quatania.sos

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.network.AccountCapabilities
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

/**
 * The activity keeps its UI-facing values in Compose snapshot state. Each property is a plain
 * Kotlin view over a State holder, so a composable that reads it recomposes when it changes.
 * Internal getters let the module read; private setters keep writes inside this class.
 */
class MainActivity : ComponentActivity() {
    /**
     * These holders are created at construction, so they can be read or written at any time. The
     * lateinit holders further down cannot be touched until they are assigned.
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
        /**
         * The setter is private, so code outside this class can only read the position values.
         */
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
    /**
     * Unlike the location values above, the speed is private for both reading and writing.
     */
    private var currentSpeed: Float?
        get() = currentSpeedState.value
        set(value) {
            currentSpeedState.value = value
        }

    /**
     * From here on the holders are lateinit. Every accessor below throws
     * UninitializedPropertyAccessException until its holder is assigned, so each one must be set
     * before its first read or write, including reads from composition or callbacks. If a holder
     * is replaced after a composable has read it, that composable stays subscribed to the old
     * holder and misses writes to the new one.
     */
    private lateinit var networkConnectedState: MutableState<Boolean>
    internal var networkConnected: Boolean
        get() = networkConnectedState.value
        private set(value) {
            networkConnectedState.value = value
        }

    private lateinit var centerReachableState: MutableState<Boolean>
    internal var centerReachable: Boolean
        get() = centerReachableState.value
        private set(value) {
            centerReachableState.value = value
        }

    private lateinit var gpsAvailableState: MutableState<Boolean>
    internal var gpsAvailable: Boolean
        get() = gpsAvailableState.value
        private set(value) {
            gpsAvailableState.value = value
        }

    /**
     * Null is a stored value here, separate from the holder not being assigned yet. Readers must
     * handle it even after setup.
     */
    private lateinit var accountCapabilitiesState: MutableState<AccountCapabilities?>

    internal var accountCapabilities: AccountCapabilities?
        get() = accountCapabilitiesState.value
        set(value) {
            accountCapabilitiesState.value = value
        }

    private lateinit var showAccountDialogState: MutableState<Boolean>
    internal var showAccountDialog: Boolean
        get() = showAccountDialogState.value
        set(value) {
            showAccountDialogState.value = value
        }

    private lateinit var showAccountLogoutState: MutableState<Boolean>
    internal var showAccountLogout: Boolean
        get() = showAccountLogoutState.value
        set(value) {
            showAccountLogoutState.value = value
        }

    private lateinit var accountLogoutInProgressState: MutableState<Boolean>
    internal var accountLogoutInProgress: Boolean
        get() = accountLogoutInProgressState.value
        private set(value) {
            accountLogoutInProgressState.value = value
        }

    private lateinit var speakerphoneEnabledState: MutableState<Boolean>
    internal var speakerphoneEnabled: Boolean
        get() = speakerphoneEnabledState.value
        private set(value) {
            speakerphoneEnabledState.value = value
        }

    private lateinit var appSilentModeEnabledState: MutableState<Boolean>
    internal var appSilentModeEnabled: Boolean
        get() = appSilentModeEnabledState.value
        private set(value) {
            appSilentModeEnabledState.value = value
        }

    private lateinit var mobileSiaConfigState: MutableState<MobileSiaConfig?>
    internal var mobileSiaConfig: MobileSiaConfig?
        get() = mobileSiaConfigState.value
        set(value) {
            mobileSiaConfigState.value = value
        }

    private lateinit var mobileSiaLastResultState: MutableState<MobileSiaSendResult?>
    internal var mobileSiaLastResult: MobileSiaSendResult?
        get() = mobileSiaLastResultState.value
        set(value) {
            mobileSiaLastResultState.value = value
        }

    private lateinit var pendingSpeakRequestState: MutableState<SpeakRequest?>
    internal var pendingSpeakRequest: SpeakRequest?
        get() = pendingSpeakRequestState.value
        private set(value) {
            pendingSpeakRequestState.value = value
        }

    private lateinit var chatOpenState: MutableState<Boolean>
    internal var chatOpen: Boolean
        get() = chatOpenState.value
        set(value) {
            chatOpenState.value = value
        }

    private lateinit var activeEscortIdState: MutableState<String?>
    internal var activeEscortId: String?
        get() = activeEscortIdState.value
        private set(value) {
            activeEscortIdState.value = value
        }

    private lateinit var escortDestinationTypeState: MutableState<String?>
    internal var escortDestinationType: String?
        get() = escortDestinationTypeState.value
        private set(value) {
            escortDestinationTypeState.value = value
        }

    private lateinit var escortDestinationLabelState: MutableState<String?>
    internal var escortDestinationLabel: String?
        get() = escortDestinationLabelState.value
        private set(value) {
            escortDestinationLabelState.value = value
        }

    private lateinit var escortDestinationAddressState: MutableState<String?>
    internal var escortDestinationAddress: String?
        get() = escortDestinationAddressState.value
        private set(value) {
            escortDestinationAddressState.value = value
        }

    private lateinit var escortDestinationLatState: MutableState<Double?>
    internal var escortDestinationLat: Double?
        get() = escortDestinationLatState.value
        private set(value) {
            escortDestinationLatState.value = value
        }

    private lateinit var escortDestinationLngState: MutableState<Double?>
    internal var escortDestinationLng: Double?
        get() = escortDestinationLngState.value
        private set(value) {
            escortDestinationLngState.value = value
        }

    private lateinit var escortEstimatedArrivalAtState: MutableState<String?>
    internal var escortEstimatedArrivalAt: String?
        get() = escortEstimatedArrivalAtState.value
        private set(value) {
            escortEstimatedArrivalAtState.value = value
        }

    private lateinit var escortSafetyDeadlineAtState: MutableState<String?>
    internal var escortSafetyDeadlineAt: String?
        get() = escortSafetyDeadlineAtState.value
        private set(value) {
            escortSafetyDeadlineAtState.value = value
        }

    /**
     * MutableIntState holds the Int without boxing and is read and written through intValue.
     * Swapping it for MutableState<Int> would keep the behaviour but box every value.
     */
    private lateinit var escortDistanceMetersState: MutableIntState
    internal var escortDistanceMeters: Int
        get() = escortDistanceMetersState.intValue
        private set(value) {
            escortDistanceMetersState.intValue = value
        }

    private lateinit var escortSafetyMarginMinutesState: MutableIntState
    internal var escortSafetyMarginMinutes: Int
        get() = escortSafetyMarginMinutesState.intValue
        private set(value) {
            escortSafetyMarginMinutesState.intValue = value
        }

    private lateinit var escortTransportModeState: MutableState<String?>
    internal var escortTransportMode: String?
        get() = escortTransportModeState.value
        private set(value) {
            escortTransportModeState.value = value
        }

    private lateinit var escortRiskScoreState: MutableIntState
    internal var escortRiskScore: Int
        get() = escortRiskScoreState.intValue
        private set(value) {
            escortRiskScoreState.intValue = value
        }

    private lateinit var escortRiskLevelState: MutableState<String?>
    internal var escortRiskLevel: String?
        get() = escortRiskLevelState.value
        private set(value) {
            escortRiskLevelState.value = value
        }

    private lateinit var escortCheckInRequiredState: MutableState<Boolean>
    internal var escortCheckInRequired: Boolean
        get() = escortCheckInRequiredState.value
        private set(value) {
            escortCheckInRequiredState.value = value
        }

    private lateinit var escortStartedAtState: MutableState<Long>
    internal var escortStartedAt: Long
        get() = escortStartedAtState.value
        private set(value) {
            escortStartedAtState.value = value
        }

    private lateinit var escortCompletionSummaryState: MutableState<EscortCompletionSummary?>
    internal var escortCompletionSummary: EscortCompletionSummary?
        get() = escortCompletionSummaryState.value
        private set(value) {
            escortCompletionSummaryState.value = value
        }

    private lateinit var escortConnectivityLostState: MutableState<Boolean>
    internal var escortConnectivityLost: Boolean
        get() = escortConnectivityLostState.value
        private set(value) {
            escortConnectivityLostState.value = value
        }

    private lateinit var escortCompletionInProgressState: MutableState<Boolean>
    internal var escortCompletionInProgress: Boolean
        get() = escortCompletionInProgressState.value
        private set(value) {
            escortCompletionInProgressState.value = value
        }

    private lateinit var escortStartStageState: MutableState<EscortStartStage>
    internal var escortStartStage: EscortStartStage
        get() = escortStartStageState.value
        private set(value) {
            escortStartStageState.value = value
        }

    private lateinit var sosRequestInProgressState: MutableState<Boolean>
    /**
     * This flag is private for reading too, so no composable outside this class can observe it
     * through the property.
     */
    private var sosRequestInProgress: Boolean
        get() = sosRequestInProgressState.value
        set(value) {
            sosRequestInProgressState.value = value
        }

    /**
     * Snapshot state only notifies readers when the new value differs from the current one.
     * Writing the same number again notifies nobody, so a repeated request must use a different
     * value to be seen.
     */
    private lateinit var homeFocusRequestState: MutableIntState
    internal var homeFocusRequest: Int
        get() = homeFocusRequestState.intValue
        private set(value) {
            homeFocusRequestState.intValue = value
        }

    /**
     * Only this class can move the flow to another state, which keeps every transition in one
     * place.
     */
    private lateinit var helpFlowStateState: MutableState<HelpFlowState>
    internal var helpFlowState: HelpFlowState
        get() = helpFlowStateState.value
        private set(value) {
            helpFlowStateState.value = value
        }

    private lateinit var helpFlowStartedAtState: MutableState<Long>
    internal var helpFlowStartedAt: Long
        get() = helpFlowStartedAtState.value
        private set(value) {
            helpFlowStartedAtState.value = value
        }

    private lateinit var helpConnectionRetryingState: MutableState<Boolean>
    internal var helpConnectionRetrying: Boolean
        get() = helpConnectionRetryingState.value
        set(value) {
            helpConnectionRetryingState.value = value
        }

    /**
     * The list type is read-only, so changes must be made by assigning a new list. Assigning a new
     * list is also what notifies readers.
     */
    private lateinit var escortFavoritesState: MutableState<List<EscortFavoriteAddress>>
    internal var escortFavorites: List<EscortFavoriteAddress>
        get() = escortFavoritesState.value
        private set(value) {
            escortFavoritesState.value = value
        }

    private lateinit var bluButtonAddressState: MutableState<String?>
    internal var bluButtonAddress: String?
        get() = bluButtonAddressState.value
        private set(value) {
            bluButtonAddressState.value = value
        }

    private lateinit var bluButtonNameState: MutableState<String?>
    internal var bluButtonName: String?
        get() = bluButtonNameState.value
        private set(value) {
            bluButtonNameState.value = value
        }

    private lateinit var externalButtonModeState: MutableState<String?>
    internal var externalButtonMode: String?
        get() = externalButtonModeState.value
        set(value) {
            externalButtonModeState.value = value
        }

    private lateinit var mobileAppModeState: MutableState<String?>
    internal var mobileAppMode: String?
        get() = mobileAppModeState.value
        set(value) {
            mobileAppModeState.value = value
        }

    /**
     * Null and an empty map are different values for readers. Callers must not treat them as the
     * same thing.
     */
    private lateinit var bluButtonActionConfigsState: MutableState<Map<ShellyButtonPress, BluButtonActionConfig>?>
    internal var bluButtonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?
        get() = bluButtonActionConfigsState.value
        private set(value) {
            bluButtonActionConfigsState.value = value
        }

    private lateinit var bluButtonLastDetectedAtState: MutableState<Long>
    internal var bluButtonLastDetectedAt: Long
        get() = bluButtonLastDetectedAtState.value
        private set(value) {
            bluButtonLastDetectedAtState.value = value
        }

    private lateinit var bluButtonBatteryState: MutableState<Int?>
    internal var bluButtonBattery: Int?
        get() = bluButtonBatteryState.value
        private set(value) {
            bluButtonBatteryState.value = value
        }

    private lateinit var bluButtonRssiState: MutableState<Int?>
    internal var bluButtonRssi: Int?
        get() = bluButtonRssiState.value
        private set(value) {
            bluButtonRssiState.value = value
        }

    private lateinit var bluButtonScanningState: MutableState<Boolean>
    internal var bluButtonScanning: Boolean
        get() = bluButtonScanningState.value
        private set(value) {
            bluButtonScanningState.value = value
        }

    /**
     * As with the favorites, the scan results are replaced as a whole list on each change, which
     * is what makes the UI refresh.
     */
    private lateinit var discoveredBluButtonsState: MutableState<List<ShellyBluAdvertisement>>
    internal var discoveredBluButtons: List<ShellyBluAdvertisement>
        get() = discoveredBluButtonsState.value
        private set(value) {
            discoveredBluButtonsState.value = value
        }

    private lateinit var safeeCaseSnapshotState: MutableState<SafeeCaseSnapshot?>
    internal var safeeCaseSnapshot: SafeeCaseSnapshot?
        get() = safeeCaseSnapshotState.value
        private set(value) {
            safeeCaseSnapshotState.value = value
        }

    private lateinit var safeeCaseScanningState: MutableState<Boolean>
    internal var safeeCaseScanning: Boolean
        get() = safeeCaseScanningState.value
        private set(value) {
            safeeCaseScanningState.value = value
        }

    private lateinit var discoveredSafeeCasesState: MutableState<List<SafeeCaseScanResult>>
    internal var discoveredSafeeCases: List<SafeeCaseScanResult>
        get() = discoveredSafeeCasesState.value
        private set(value) {
            discoveredSafeeCasesState.value = value
        }

    private lateinit var wkf300SnapshotState: MutableState<Wkf300Snapshot?>
    internal var wkf300Snapshot: Wkf300Snapshot?
        get() = wkf300SnapshotState.value
        private set(value) {
            wkf300SnapshotState.value = value
        }

    private lateinit var wkf300ScanningState: MutableState<Boolean>
    internal var wkf300Scanning: Boolean
        get() = wkf300ScanningState.value
        private set(value) {
            wkf300ScanningState.value = value
        }

    private lateinit var discoveredWkf300DevicesState: MutableState<List<Wkf300ScanResult>>
    internal var discoveredWkf300Devices: List<Wkf300ScanResult>
        get() = discoveredWkf300DevicesState.value
        private set(value) {
            discoveredWkf300DevicesState.value = value
        }

    /**
     * The same equal-value rule applies to Long state. Writing the current value again does not
     * trigger readers.
     */
    private lateinit var bluSafetyPromptRequestState: MutableState<Long>
    internal var bluSafetyPromptRequest: Long
        get() = bluSafetyPromptRequestState.value
        private set(value) {
            bluSafetyPromptRequestState.value = value
        }

    private lateinit var historyEntriesState: MutableState<List<AppHistoryEntry>>
    internal var historyEntries: List<AppHistoryEntry>
        get() = historyEntriesState.value
        private set(value) {
            historyEntriesState.value = value
        }

    /**
     * This setter is internal, so any class in the module can write it. The equal-value rule still
     * applies: only a changed number notifies readers.
     */
    private lateinit var profilePhotoVersionState: MutableIntState
    internal var profilePhotoVersion: Int
        get() = profilePhotoVersionState.intValue
        set(value) {
            profilePhotoVersionState.intValue = value
        }

}
