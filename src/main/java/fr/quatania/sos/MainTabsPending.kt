package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.network.MobileNotification
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult

/*
 * The tabs as MainScreenPage calls them, each drawn here only as its title (the home tab with the
 * status line, the settings tab with the appearance choice) until the tab's own issue writes it
 * with these parameters: home (SosHomeTab) and settings (SettingsTab). Each issue replaces its
 * function here.
 */

@Composable
private fun PendingTab(tab: MainAppTab, content: @Composable () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(tab.label, style = MaterialTheme.typography.headlineSmall)
        content()
    }
}

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SosHomeTab(
    status: String,
    armed: Boolean,
    alertActive: Boolean,
    battery: Int?,
    accuracy: Float?,
    networkConnected: Boolean,
    gpsAvailable: Boolean,
    centerConnected: Boolean,
    mediaAvailable: Boolean,
    helpFlowState: HelpFlowState,
    helpFlowStartedAt: Long,
    helpConnectionRetrying: Boolean,
    onHelpRequest: () -> Unit,
    onHelpCancel: (String) -> Boolean,
    onSafeCodeSubmit: (String) -> Boolean,
    bluSafetyPromptRequest: Long,
    escortActive: Boolean,
    escortId: String?,
    escortDestinationType: String?,
    escortDestinationLabel: String?,
    escortEstimatedArrivalAt: String?,
    buttonAddress: String?,
    buttonLastDetectedAt: Long,
    onTabSelected: () -> Unit,
    clientNotifications: List<MobileNotification>,
    onNotificationRead: (String) -> Unit,
    onNotificationArchive: (String) -> Unit,
    showChatShortcut: Boolean,
    onChatOpen: () -> Unit,
    onAccountAction: (() -> Unit)?,
) = PendingTab(MainAppTab.HOME) { Text(status) }

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun SettingsTab(
    payload: String,
    onPayloadChange: (String) -> Unit,
    onScanClick: () -> Unit,
    onActivateClick: (String) -> Unit,
    armed: Boolean,
    deviceId: String?,
    activatedAt: Long,
    apiBaseUrl: String?,
    profilePhotoPath: String?,
    networkConnected: Boolean,
    centerConnected: Boolean,
    onPhoneDissociate: () -> Unit,
    accountActionLabel: String,
    accountSessionActive: Boolean,
    onAccountAction: () -> Unit,
    onProfilePhotoCamera: () -> Unit,
    onProfilePhotoGallery: () -> Unit,
    onProfilePhotoDelete: () -> Unit,
    onCenterConnectionTest: suspend () -> Boolean,
    mobileSiaConfig: MobileSiaConfig?,
    mobileSiaLastResult: MobileSiaSendResult?,
    mobileSiaSyncedAt: Long,
    onMobileSiaTransmissionTest: suspend () -> Boolean,
    snackbarHostState: SnackbarHostState,
    permissionState: OnboardingPermissionState,
    onOpenPermissionOnboarding: () -> Unit,
    speakerphoneEnabled: Boolean,
    onSpeakerphoneToggle: (Boolean) -> Unit,
    appSilentModeEnabled: Boolean,
    onAppSilentModeToggle: (Boolean) -> Unit,
    escortSecurityCode: String,
    escortDuressCode: String,
    onEscortCodesSave: (String, String) -> Unit,
    mobileAppMode: String?,
    buttonMode: String?,
    buttonAddress: String?,
    buttonName: String?,
    buttonLastDetectedAt: Long,
    buttonBattery: Int?,
    buttonRssi: Int?,
    buttonScanning: Boolean,
    discoveredButtons: List<ShellyBluAdvertisement>,
    escortFavorites: List<EscortFavoriteAddress>,
    buttonActionConfigs: Map<ShellyButtonPress, BluButtonActionConfig>?,
    onButtonScan: () -> Unit,
    onButtonAssociate: (ShellyBluAdvertisement) -> Unit,
    onButtonRemove: () -> Unit,
    onButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit,
    safeeCaseSnapshot: SafeeCaseSnapshot?,
    safeeCaseScanning: Boolean,
    discoveredSafeeCases: List<SafeeCaseScanResult>,
    onSafeeCaseEnabledChange: (Boolean) -> Unit,
    onSafeeCaseSupervisionChange: (Boolean) -> Unit,
    onSafeeCaseScan: () -> Unit,
    onSafeeCaseAssociate: (SafeeCaseScanResult) -> Unit,
    onSafeeCaseForget: () -> Unit,
    onSafeeCaseTestTrigger: () -> Unit,
    wkf300Snapshot: Wkf300Snapshot?,
    wkf300Scanning: Boolean,
    discoveredWkf300Devices: List<Wkf300ScanResult>,
    onWkf300Scan: () -> Unit,
    onWkf300Associate: (Wkf300ScanResult) -> Unit,
    onWkf300Forget: (String?) -> Unit,
    onWkf300ProfileEnabledChange: (String, Boolean) -> Unit,
    onWkf300AjaxPanicEnabledChange: (Boolean) -> Unit,
) = PendingTab(MainAppTab.SETTINGS) { AppearanceSelector() }
