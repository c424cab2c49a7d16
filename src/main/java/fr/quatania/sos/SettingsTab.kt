/*
 * Renders the settings tab as one composable that shows either the settings menu or a single
 * settings page, chosen by a saveable `page` state where null means the menu. The menu rows and
 * several pages receive `onOpen`, which sets that state. `back` moves it to the page's `parent`,
 * and both the header arrow and the system back gesture use it. Two device pages and the developer
 * page replace the whole scrolling column, while the other pages share a header and a per-page
 * body. `SettingsAccountPage` holds its own dissociation-confirmation flag and shows the
 * activation form or the activated device's details depending on `armed`.
 */
package fr.quatania.sos

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.ajaxbridge.AjaxBridgeDebugScreen
import fr.quatania.sos.ble.safee.SafeeCaseConnectionState
import fr.quatania.sos.ble.safee.SafeeCaseScanResult
import fr.quatania.sos.ble.safee.SafeeCaseSettingsScreen
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import fr.quatania.sos.ble.wkf300.Wkf300ConnectionState
import fr.quatania.sos.ble.wkf300.Wkf300ScanResult
import fr.quatania.sos.ble.wkf300.Wkf300SettingsScreen
import fr.quatania.sos.ble.wkf300.Wkf300Snapshot
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The settings tab: the menu (appearance and the four page rows) and the page it opens, with Back
 * (the header arrow or the system back) returning to the page's parent, then to the menu; the
 * information button stands over every page.
 */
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
) {
    // Null is the menu. The page survives the tab leaving composition (pager, rotation).
    var page by rememberSaveable { mutableStateOf<SettingsPage?>(null) }
    // Remembered without keys, so the same lambda instance is kept across recompositions. It stays
    // correct because it writes through the `page` state holder rather than capturing a value, and
    // the handlers built from it can also be remembered once.
    val onOpen: (SettingsPage) -> Unit = remember { { page = it } }
    // Not remembered, so it is rebuilt on each recomposition; it reads `page` when called. On a
    // page whose `parent` is null it returns to the menu. On the menu itself, null stays null.
    val back: () -> Unit = { page = page?.parent }
    // Enabled only off the menu, so on the menu the system back gesture is left to other handlers
    // instead of being consumed here.
    BackHandler(enabled = page != null, onBack = back)
    // A local copy is needed because a delegated property cannot be smart-cast. After the null
    // check below, `current.title` and the exhaustive page `when` compile against a non-null
    // value.
    val current = page
    // The content and the information button share this Box, so the button can be aligned over
    // whatever page is drawn.
    Box(Modifier.fillMaxSize().testTag("tab-SETTINGS")) {
        // Branches are tried in order. A device page needs both its page value and a non-null
        // snapshot; otherwise it falls through to the generic column.
        when {
            // Example: with `page` set to SAFEE_CASE but `safeeCaseSnapshot` null, this branch is
            // skipped. The column then draws only the page header with its title, because the
            // inner `when` reaches `else -> Unit`.
            current == SettingsPage.SAFEE_CASE && safeeCaseSnapshot != null -> SafeeCaseSettingsScreen(
                snapshot = safeeCaseSnapshot,
                scanning = safeeCaseScanning,
                discoveredDevices = discoveredSafeeCases,
                onBack = back,
                onEnabledChange = onSafeeCaseEnabledChange,
                onSupervisionChange = onSafeeCaseSupervisionChange,
                onScan = onSafeeCaseScan,
                onAssociate = onSafeeCaseAssociate,
                onForget = onSafeeCaseForget,
                onTestTrigger = onSafeeCaseTestTrigger,
            )
            // `onOpenAjaxSettings` is built once from `onOpen`, which is itself stable, so
            // remembering it without keys does not capture a stale callback.
            current == SettingsPage.WKF300 && wkf300Snapshot != null -> Wkf300SettingsScreen(
                snapshot = wkf300Snapshot,
                scanning = wkf300Scanning,
                discoveredDevices = discoveredWkf300Devices,
                onBack = back,
                onScan = onWkf300Scan,
                onAssociate = onWkf300Associate,
                onForget = onWkf300Forget,
                onProfileEnabledChange = onWkf300ProfileEnabledChange,
                onAjaxPanicEnabledChange = onWkf300AjaxPanicEnabledChange,
                onOpenAjaxSettings = remember { SettingsOpenDeveloper(onOpen) },
            )
            // The developer page always takes the full tab, with no snapshot condition and no
            // shared header.
            current == SettingsPage.DEVELOPER -> AjaxBridgeDebugScreen(onBack = back)
            else -> Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Menu case: the title, the appearance selector and the action group card. The
                // `return@Column` below ends the column lambda, so the header and page `when` are
                // never reached with a null page.
                if (current == null) {
                    Text("Réglages", color = AppInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    AppearanceSelector()
                    SettingsCard {
                        // The group is rebuilt on every recomposition with the current flags and
                        // then invoked inside its own scope. A blank or null `buttonAddress`
                        // counts as no Bluetooth button, and a null snapshot makes either device
                        // flag false, because `null == CONNECTED` is false.
                        with(
                            SettingsActionGroup(
                                isActivated = armed,
                                onOpen = onOpen,
                                centerConnected = centerConnected,
                                permissionState = permissionState,
                                bluetoothConnected = !buttonAddress.isNullOrBlank(),
                                safeeCaseConnected = safeeCaseSnapshot?.connectionState == SafeeCaseConnectionState.CONNECTED,
                                wkf300Connected = wkf300Snapshot?.connectionState == Wkf300ConnectionState.DETECTED,
                                appSilentModeEnabled = appSilentModeEnabled,
                                speakerphoneEnabled = speakerphoneEnabled,
                            ),
                        ) { invoke() }
                    }
                    return@Column
                }
                // Every page drawn in the column gets this header, including device pages that
                // fell through for lack of a snapshot.
                SettingsPageHeader(current.title, back)
                // `else -> Unit` covers the device and developer pages that were not handled
                // above, leaving only the header for them.
                when (current) {
                    SettingsPage.ACCOUNT -> SettingsAccountPage(
                        payload = payload,
                        onPayloadChange = onPayloadChange,
                        onScanClick = onScanClick,
                        onActivateClick = onActivateClick,
                        armed = armed,
                        deviceId = deviceId,
                        activatedAt = activatedAt,
                        apiBaseUrl = apiBaseUrl,
                        profilePhotoPath = profilePhotoPath,
                        onPhoneDissociate = onPhoneDissociate,
                        accountActionLabel = accountActionLabel,
                        accountSessionActive = accountSessionActive,
                        onAccountAction = onAccountAction,
                        onProfilePhotoCamera = onProfilePhotoCamera,
                        onProfilePhotoGallery = onProfilePhotoGallery,
                        onProfilePhotoDelete = onProfilePhotoDelete,
                    )
                    SettingsPage.CENTER -> SettingsCenterPage(
                        centerConnected = centerConnected,
                        networkConnected = networkConnected,
                        onCenterConnectionTest = onCenterConnectionTest,
                        mobileSiaConfig = mobileSiaConfig,
                        mobileSiaLastResult = mobileSiaLastResult,
                        mobileSiaSyncedAt = mobileSiaSyncedAt,
                        onMobileSiaTransmissionTest = onMobileSiaTransmissionTest,
                    )
                    // Location rows and device rows share one card. The inset divider starts at 76
                    // dp, so it does not run under the rows' leading area.
                    SettingsPage.PERMISSIONS -> {
                        SettingsCard {
                            with(LocationSettingsRows(permissionState)) { Content() }
                            SettingsActionDivider(leadingInset = 76.dp)
                            with(DeviceSettingsRows(permissionState)) { Content() }
                        }
                        Button(onClick = onOpenPermissionOnboarding, modifier = Modifier.fillMaxWidth()) {
                            Text("Vérifier les autorisations")
                        }
                        // The context is read during composition because `onClick` is not a
                        // composable scope. The settings action is then constructed and invoked on
                        // each click.
                        val context = LocalContext.current
                        OutlinedButton(onClick = { OpenLocationSettings(context)() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Réglages de localisation")
                        }
                        // `OpenBatterySettingsAction()` is called during composition, and its
                        // result is used directly as the click handler.
                        OutlinedButton(onClick = OpenBatterySettingsAction(), modifier = Modifier.fillMaxWidth()) {
                            Text("Optimisation de la batterie")
                        }
                    }
                    // The device-mode menu comes first, then an optional divider, then the general
                    // protection actions.
                    SettingsPage.PROTECTION -> SettingsCard {
                        with(
                            ProtectionSettingsMenuContent(
                                externalButtonMode = buttonMode.orEmpty(),
                                bluetoothConnected = !buttonAddress.isNullOrBlank(),
                                onOpen = onOpen,
                                safeeCaseConnected = safeeCaseSnapshot?.connectionState == SafeeCaseConnectionState.CONNECTED,
                                wkf300Connected = wkf300Snapshot?.connectionState == Wkf300ConnectionState.DETECTED,
                            ),
                        ) { invoke() }
                        // A null `buttonMode` is not in the set, so no divider is drawn. The menu
                        // above receives `orEmpty()`, so it sees an empty string rather than null.
                        if (buttonMode in setOf("shelly", "safee", "wkf300")) SettingsActionDivider()
                        // Only the exact string "full" enables the escort row. A null or any other
                        // mode disables it.
                        ProtectionSettingsActionsContent(
                            // The backend's default mode; the return-security row belongs to the escort features.
                            escortUiEnabled = mobileAppMode == "full",
                            onOpen = onOpen,
                            appSilentModeEnabled = appSilentModeEnabled,
                            speakerphoneEnabled = speakerphoneEnabled,
                        )
                    }
                    SettingsPage.BLUETOOTH -> SettingsBluetoothPage(
                        buttonAddress = buttonAddress,
                        buttonName = buttonName,
                        buttonLastDetectedAt = buttonLastDetectedAt,
                        buttonBattery = buttonBattery,
                        buttonRssi = buttonRssi,
                        buttonScanning = buttonScanning,
                        discoveredButtons = discoveredButtons,
                        escortFavorites = escortFavorites,
                        buttonActionConfigs = buttonActionConfigs,
                        onButtonScan = onButtonScan,
                        onButtonAssociate = onButtonAssociate,
                        onButtonRemove = onButtonRemove,
                        onButtonActionConfig = onButtonActionConfig,
                    )
                    // The current codes are passed in and saved together through one callback
                    // taking both values.
                    SettingsPage.RETURN_SECURITY -> SettingsReturnSecurityPage(
                        escortSecurityCode = escortSecurityCode,
                        escortDuressCode = escortDuressCode,
                        onEscortCodesSave = onEscortCodesSave,
                    )
                    // Both toggles are controlled: the page shows the values given here and
                    // reports changes through the callbacks.
                    SettingsPage.AUDIO -> SettingsAudioPage(
                        speakerphoneEnabled = speakerphoneEnabled,
                        onSpeakerphoneToggle = onSpeakerphoneToggle,
                        appSilentModeEnabled = appSilentModeEnabled,
                        onAppSilentModeToggle = onAppSilentModeToggle,
                    )
                    // Version name and code come from the generated `BuildConfig` of this build.
                    SettingsPage.INFORMATION -> SettingsCard(Modifier.padding(16.dp)) {
                        Text("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", color = AppInk, fontWeight = FontWeight.Bold)
                        Text("Application : ${BuildConfig.APPLICATION_ID}", color = TextSoft, fontSize = 12.sp)
                        // The device identifier line is shown only while activated and only when
                        // an identifier exists.
                        if (armed && deviceId != null) Text("Appareil : $deviceId", color = TextSoft, fontSize = 12.sp)
                    }
                    else -> Unit
                }
            }
        }
        // Declared after the content in the Box, so it is drawn above every page, including the
        // full-screen device and developer screens. Its handler is built once from the stable
        // `onOpen`.
        IconButton(onClick = remember { SettingsOpenInformation(onOpen) }, modifier = Modifier.align(Alignment.TopEnd)) {
            Icon(Icons.Filled.Info, contentDescription = SettingsPage.INFORMATION.title, tint = AppInk)
        }
    }
}

/** Rounded card holding a group of settings rows. */
@Composable
internal fun SettingsCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // One shape instance serves both the clip and the border, so the background and the outline
    // follow the same corners.
    val shape = RoundedCornerShape(18.dp)
    // The caller's modifier is applied after the background and border. Padding passed in, such as
    // 16 dp, therefore insets the content inside the card instead of around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(appearanceColor(Color(0xFF121A26), LightCard))
            .border(1.dp, appearanceColor(Color(0x1FFFFFFF), LightBorder), shape)
            .then(modifier),
        content = content,
    )
}

/**
 * A back arrow followed by the page title. The arrow only calls the given `onBack`, which in
 * `SettingsTab` is `back`.
 */
@Composable
private fun SettingsPageHeader(title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = AppInk)
        }
        Spacer(Modifier.width(6.dp))
        Text(title, color = AppInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The account page: activation by QR code or typed payload while the phone is not activated; once
 * activated, the profile photo, the device's identity and its dissociation (confirmed first); and
 * in both cases the account action (create or log in, or log out).
 */
@Composable
private fun ColumnScope.SettingsAccountPage(
    payload: String,
    onPayloadChange: (String) -> Unit,
    onScanClick: () -> Unit,
    onActivateClick: (String) -> Unit,
    armed: Boolean,
    deviceId: String?,
    activatedAt: Long,
    apiBaseUrl: String?,
    profilePhotoPath: String?,
    onPhoneDissociate: () -> Unit,
    accountActionLabel: String,
    accountSessionActive: Boolean,
    onAccountAction: () -> Unit,
    onProfilePhotoCamera: () -> Unit,
    onProfilePhotoGallery: () -> Unit,
    onProfilePhotoDelete: () -> Unit,
) {
    // A plain `MutableState` object rather than a delegate, because the dialog helpers receive the
    // holder itself. It uses `remember`, not `rememberSaveable`, so an open confirmation is lost
    // if the page leaves composition.
    val confirmDissociation = remember { mutableStateOf(false) }
    // Activated phones see the photo and identity cards; otherwise the activation form is shown
    // instead.
    if (armed) {
        // Keyed on the file's date and size as well, so a replaced photo at the same path is read again.
        val photo = profilePhotoPath?.let(::File)?.takeIf { it.isFile }
        // With no path or no regular file, every key is null and the bitmap is null. An unreadable
        // image also yields null, since `decodeFile` returns null when it cannot decode.
        val bitmap = remember(photo?.path, photo?.lastModified(), photo?.length()) {
            photo?.let { BitmapFactory.decodeFile(it.path) }
        }
        SettingsCard(Modifier.padding(16.dp)) {
            AccountSettingsPhotoContent(bitmap, onProfilePhotoCamera, onProfilePhotoGallery, onProfilePhotoDelete)
        }
        SettingsCard(Modifier.padding(16.dp)) {
            Text("Téléphone activé", color = liveGreen, fontWeight = FontWeight.Bold)
            Text("Identifiant : ${deviceId.orEmpty()}", color = AppInk)
            // A zero or negative timestamp hides the activation date line.
            if (activatedAt > 0) {
                // The value is read as epoch milliseconds and formatted as day/month/year with a
                // 24-hour time, using French formatting and the device's default time zone.
                val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(activatedAt))
                Text("Activé le $date", color = TextSoft, fontSize = 12.sp)
            }
            // The server line appears only when a base URL is known.
            apiBaseUrl?.let { Text("Serveur : $it", color = TextSoft, fontSize = 12.sp) }
        }
    } else {
        SettingsCard(Modifier.padding(16.dp)) {
            Text("Activer ce téléphone", color = AppInk, fontWeight = FontWeight.Bold)
            Text(
                "Scannez le QR code d'activation remis par le centre, ou collez son contenu.",
                color = TextSoft,
                fontSize = 12.sp,
            )
            // A controlled field: it always shows `payload`, so typed text appears only once the
            // parent feeds the new value back through `onPayloadChange`.
            OutlinedTextField(
                value = payload,
                onValueChange = onPayloadChange,
                label = { Text("Code d'activation") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 10.dp)) {
                OutlinedButton(onClick = onScanClick) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Scanner")
                }
                // Disabled for an empty or whitespace-only payload. When enabled, the payload is
                // passed exactly as typed, without trimming.
                Button(onClick = { onActivateClick(payload) }, enabled = payload.isNotBlank()) { Text("Activer") }
            }
        }
    }
    // The account card is shown whether or not the phone is activated.
    SettingsCard(Modifier.padding(16.dp)) {
        Text("Compte", color = AppInk, fontWeight = FontWeight.Bold)
        Text(
            if (accountSessionActive) "Un compte est connecté sur ce téléphone." else "Aucun compte connecté.",
            color = TextSoft,
            fontSize = 12.sp,
        )
        // The button text and what the action does both come from the caller.
        OutlinedButton(onClick = onAccountAction, modifier = Modifier.padding(top = 10.dp)) { Text(accountActionLabel) }
    }
    // Dissociation is offered only on an activated phone.
    if (armed) {
        // The handler wraps the stable state holder, so it is created once and reused.
        TextButton(onClick = remember { SettingsConfirmDissociation(confirmDissociation) }) {
            Text("Dissocier ce téléphone", color = sosRed)
        }
    }
    // The dialog stays composed while the flag is true. An outside tap, system back, and "Annuler"
    // all go through the same `dismiss` handler.
    if (confirmDissociation.value) {
        // Keyed on nothing, because it depends only on the state holder, which never changes for
        // this page.
        val dismiss = remember { DissociationDialogDismiss(confirmDissociation) }
        // Keyed on `onPhoneDissociate`, so a new callback from the parent replaces the remembered
        // handler instead of an older one being called.
        val dissociate = remember(onPhoneDissociate) { DissociationDialogConfirm(onPhoneDissociate, confirmDissociation) }
        AlertDialog(
            onDismissRequest = { dismiss() },
            title = { Text("Dissocier ce téléphone ?") },
            text = { Text("Le téléphone ne sera plus rattaché au centre de télésurveillance. Il faudra l'activer de nouveau.") },
            confirmButton = { TextButton(onClick = { dissociate() }) { Text("Dissocier", color = sosRed) } },
            dismissButton = { TextButton(onClick = { dismiss() }) { Text("Annuler") } },
        )
    }
}
