/*
 * Hosts the app's Compose UI inside the chosen theme. It restores the light or dark appearance
 * from SharedPreferences, keeps the system bars in step with it, and builds MainScreen from the
 * activity's fields and store. Data flows one way: values are read from MainActivity on each
 * composition and passed down, and user actions come back as lambdas that call activity methods or
 * set activity flags. Two of those flags, showAccountDialog and showAccountLogout, decide whether
 * the account dialog and the logout dialog are composed after the screen. Apart from the
 * remembered appearance and map client, all state lives in the activity.
 */
package fr.quatania.sos

import android.content.SharedPreferences
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.journeyapps.barcodescanner.ScanOptions
import fr.quatania.sos.network.SosApi

/**
 * Takes the preferences that hold the appearance choice and the activity that owns the screen
 * state, the launchers and the actions. The host reads both on every composition and keeps no
 * screen state of its own beyond what it remembers.
 */
class ThemeHost(
    private val appearancePreferences: SharedPreferences,
    private val activity: MainActivity
) {
    /**
     * The composable operator invoke lets the host be composed by calling the instance like a
     * function. It must run inside a composition because it uses remember and SideEffect.
     */
    @Composable
    operator fun invoke() {
        // Reads the "mode" preference only on first composition and matches it exactly against the
        // enum entry names. A missing key, or a stored name that matches no entry, falls back to
        // DARK.
        val appAppearance = remember {
            // A MutableState lets the appearance callback replace the value and have Compose
            // recompose the host with the new theme. Because it is remembered, later
            // recompositions keep the current choice and do not read the preference again.
            mutableStateOf(
                AppAppearance.entries.firstOrNull { it.name == appearancePreferences.getString("mode", null) }
                    ?: AppAppearance.DARK
            )
        }
        // The light palette flag also decides the system bars' icons and colours.
        val light = appAppearance.value.usesLightPalette()
        // SideEffect runs after every successful composition, so the system bars are updated again
        // whenever the appearance changes.
        SideEffect(systemBarsAction(activity, light))
        // The new choice updates the state, which recomposes this host with the new theme, and is
        // written to the same "mode" key the state is read from.
        SosAppTheme(
            appAppearance = appAppearance.value,
            onAppAppearanceChange = appearanceChoiceAction(appearancePreferences, appAppearance)
        ) {
                    // apiUrl serves only as the remember key below. The block itself reads
                    // apiBaseUrl from the store again when it runs.
                    val apiUrl = activity.store.apiBaseUrl
                    // The map client is rebuilt only when the configured server changes
                    val escortMapApi = remember(apiUrl) {
                        // A null base URL yields a null client. In that case
                        // onNavigateToDestination returns null, and onSearchAddress returns an
                        // empty list through orEmpty. Navigation also needs a stored mobile token
                        // and returns null without one.
                        activity.store.apiBaseUrl?.let { SosApi(it) }
                    }

                    // status takes the first non-null value among the session status, the GPS
                    // status and the activation text. isMonitoringReady needs activation, network
                    // and a reachable center. An escort connectivity loss only matters while an
                    // escort id is set. For example, if everything else is true, an escort id is
                    // set and connectivity is lost, the value is false. With no escort id, the
                    // same loss gives true. accountLabel and hasRecoverableAccount both depend on
                    // whether a logout key is stored. onForgetWkf300 ignores a null profile id.
                    MainScreen(
                        status = activity.sessionStatus
                            ?: activity.gpsStatus
                            ?: if (activity.store.isActivated) {
                                // When the device is activated, status_active is formatted with
                                // the device id as its argument. A pending session or GPS status
                                // hides this text.
                                activity.getString(R.string.status_active, activity.store.deviceId)
                            } else {
                                // Not activated and no other status set: the fixed inactive text
                                // is shown, with no arguments.
                                activity.getString(R.string.status_inactive)
                            },
                        isActivated = activity.store.isActivated,
                        deviceId = activity.store.deviceId,
                        activationDate = activity.store.activatedAt,
                        apiUrl = activity.store.apiBaseUrl,
                        profilePhotoPath = activity.profilePhotoVersion.let {
                            // Reading profilePhotoVersion here ties this argument to it, but the
                            // lambda ignores the value. It checks the photo file again and passes
                            // its path only when it is a regular file, otherwise null.
                            activity.profilePhotoFile().takeIf { file -> file.isFile }?.path
                        },
                        isSosActive = activity.store.activeEventId != null,
                        focusSosOnOpen = activity.homeFocusRequest,
                        batteryLevel = activity.batteryLevel(),
                        currentLatitude = activity.currentLatitude,
                        currentLongitude = activity.currentLongitude,
                        currentAccuracy = activity.currentAccuracy,
                        historyEntries = activity.historyEntries,
                        isNetworkConnected = activity.networkConnected,
                        isGpsAvailable = activity.gpsAvailable,
                        isMonitoringReady = activity.store.isActivated &&
                            activity.networkConnected &&
                            activity.centerReachable &&
                            !(activity.activeEscortId != null && activity.escortConnectivityLost),
                        hasMediaPermissions = activity.hasMediaPermissions(),
                        permissionOnboardingState = activity.onboardingPermissionState,
                        showPermissionOnboarding = activity.permissionOnboardingVisible,
                        permissionOnboardingInitialStep = activity.permissionOnboardingInitialStep,
                        permissionOnboardingCorrectionMode = activity.permissionOnboardingCorrectionMode,
                        helpFlowState = activity.helpFlowState,
                        helpFlowStartedAt = activity.helpFlowStartedAt,
                        helpFlowConnectionRetrying = activity.helpConnectionRetrying,
                        onRequestHelp = { activity.requestHelp() },
                        onCancelSos = { code -> activity.confirmHelpCancellation(code) },
                        snackbarHostState = activity.snackbarHostState,
                        onOpenPermissionSettings = { activity.openAppSettings() },
                        onOpenPermissionOnboarding = { activity.openPermissionOnboarding() },
                        onOpenPermissionCorrection = { step -> activity.requestOnboardingPermission(step) },
                        accountLabel = if (activity.store.accountLogoutKey != null) "Se déconnecter" else "Créer un compte",
                        hasRecoverableAccount = activity.store.accountLogoutKey != null,
                        onRegisterAccount = { activity.showAccountDialog = true },
                        onRecoverOrRepairAccount = { activity.showAccountLogout = true },
                        mobileSiaConfig = activity.mobileSiaConfig,
                        mobileSiaLastResult = activity.mobileSiaLastResult,
                        mobileSiaSyncedAt = activity.store.mobileSiaSyncedAt,
                        onTestMobileSia = { activity.runMobileSiaTransmissionTest() },
                        onTestCenterConnection = { activity.checkCenterConnection() },
                        onStartSos = { activity.triggerSos() },
                        onStopSos = { code -> activity.confirmSafetyCode(code) },
                        bluSafetyPromptRequest = activity.bluSafetyPromptRequest,
                        escortId = activity.activeEscortId,
                        escortDestinationType = activity.escortDestinationType,
                        escortDestinationLabel = activity.escortDestinationLabel,
                        escortDestinationAddress = activity.escortDestinationAddress,
                        escortDestinationLatitude = activity.escortDestinationLat,
                        escortDestinationLongitude = activity.escortDestinationLng,
                        escortEstimatedArrivalAt = activity.escortEstimatedArrivalAt,
                        escortSafetyDeadlineAt = activity.escortSafetyDeadlineAt,
                        escortDistanceMeters = activity.escortDistanceMeters,
                        escortSafetyMarginMinutes = activity.escortSafetyMarginMinutes,
                        escortTransportMode = activity.escortTransportMode,
                        escortRiskScore = activity.escortRiskScore,
                        escortRiskLevel = activity.escortRiskLevel,
                        escortCheckInRequired = activity.escortCheckInRequired,
                        escortStartedAt = activity.escortStartedAt,
                        escortCompletionSummary = activity.escortCompletionSummary,
                        escortConnectivityLost = activity.escortConnectivityLost,
                        escortStartStage = activity.escortStartStage,
                        escortCompletionInProgress = activity.escortCompletionInProgress,
                        onStartEscort = { draft -> activity.startEscort(draft) },
                        onCheckInEscort = { code -> activity.completeEscort(code) },
                        onDismissEscortCompletion = { activity.dismissEscortCompletion() },
                        onRespondToEscortCheckIn = { needsHelp -> activity.respondToEscortCheckIn(needsHelp) },
                        onNavigateToDestination = { sessionId ->
                            activity.store.mobileToken?.let { token -> escortMapApi?.fetchEscortNavigation(token, sessionId) }
                        },
                        followNavigationFixes = activity::followNavigationFixes,
                        onSearchAddress = { query, latitude, longitude ->
                            escortMapApi?.searchAddresses(query, latitude, longitude).orEmpty()
                        },
                        escortFavorites = activity.escortFavorites,
                        onSaveEscortFavorite = { favorite -> activity.saveEscortFavorite(favorite) },
                        onDeleteEscortFavorite = { id -> activity.deleteEscortFavorite(id) },
                        emergencyContacts = activity.emergencyContacts,
                        onSaveEmergencyContact = activity::saveContacts,
                        speakerphoneEnabled = activity.speakerphoneEnabled,
                        onEnableSpeakerphoneChanged = activity::updateSpeakerphoneEnabled,
                        appSilentModeEnabled = activity.appSilentModeEnabled,
                        onEnableAppSilentModeChanged = activity::updateAppSilentModeEnabled,
                        escortSecurityCode = activity.store.escortSecurityCode,
                        escortDuressCode = activity.store.escortDuressCode,
                        onEscortCodesChanged = activity::saveEscortCodes,
                        mobileAppMode = activity.mobileAppMode,
                        externalButtonMode = activity.externalButtonMode,
                        bluButtonAddress = activity.bluButtonAddress,
                        bluButtonName = activity.bluButtonName,
                        bluButtonLastDetectedAt = activity.bluButtonLastDetectedAt,
                        bluButtonBattery = activity.bluButtonBattery,
                        bluButtonRssi = activity.bluButtonRssi,
                        bluButtonScanning = activity.bluButtonScanning,
                        discoveredBluButtons = activity.discoveredBluButtons,
                        bluButtonActionConfigs = activity.bluButtonActionConfigs,
                        onStartBluButtonDiscovery = { activity.startBluButtonScan() },
                        onSelectBluButton = { advertisement -> activity.associateBluButton(advertisement) },
                        onRemoveBluButton = { activity.removeBluButton() },
                        safeeCaseSnapshot = activity.safeeCaseSnapshot,
                        safeeCaseScanning = activity.safeeCaseScanning,
                        discoveredSafeeCases = activity.discoveredSafeeCases,
                        onSafeeCaseEnabledChange = activity::updateSafeeCaseEnabled,
                        onSafeeCaseSupervisionChange = activity::updateSafeeCaseSupervision,
                        onStartSafeeCaseDiscovery = activity::startSafeeCaseScan,
                        onAssociateSafeeCase = activity::associateSafeeCase,
                        onForgetSafeeCase = activity::forgetSafeeCase,
                        onTestSafeeCaseTrigger = activity::testSafeeCaseTrigger,
                        wkf300Snapshot = activity.wkf300Snapshot,
                        wkf300Scanning = activity.wkf300Scanning,
                        discoveredWkf300Devices = activity.discoveredWkf300Devices,
                        onStartWkf300Discovery = activity::startWkf300Scan,
                        onConnectWkf300 = activity::associateWkf300,
                        onForgetWkf300 = { profileId -> profileId?.let(activity::forgetWkf300) },
                        onWkf300ProfileEnabledChange = activity::updateWkf300ProfileEnabled,
                        onWkf300AjaxPanicEnabledChange = activity::updateWkf300AjaxPanicEnabled,
                        onUpdateBluButtonActionConfig = activity::configureBluButtonAction,
                        pendingSpeakRequest = activity.pendingSpeakRequest,
                        onSpeakRequestHandled = { request, canSpeak -> activity.answerCanSpeak(request, canSpeak) },
                        showChatSheet = activity.chatOpen,
                        chatMessages = activity.chatMessages.toList(),
                        onChatSend = { text -> activity.sendChatMessage(text) },
                        onChatDismiss = { activity.chatOpen = false },
                        clientNotifications = activity.clientNotifications,
                        onDismissClientNotification = { activity.archiveClientNotification(it) },
                        onAnswerClientNotification = { activity.markClientNotificationRead(it) },
                        safeZones = activity.safeZones,
                        safeZonesSyncing = activity.safeZonesSyncing,
                        onRefreshSafeZones = { activity.refreshSafeZones() },
                        onSaveSafeZone = { activity.saveSafeZone(it) },
                        onDeleteSafeZone = { activity.deleteSafeZone(it) },
                        onScanActivationCode = { activity.activationScanLauncher.launch(ScanOptions()) },
                        onActivate = { payload -> activity.activateFromPayload(payload) },
                        onDissociatePhone = { activity.dissociatePhone() },
                        onTakeProfilePhoto = { activity.profileCameraLauncher.launch(null) },
                        onPickProfilePhoto = { activity.profileGalleryLauncher.launch("image/*") },
                        onRemoveProfilePhoto = removeProfilePhotoAction(activity),
                        onOpenChat = { activity.chatOpen = true },
                        onPermissionIntroVideoSeen = { activity.markPermissionIntroVideoSeen() },
                        onFinishPermissionOnboarding = { activity.finishPermissionOnboarding() },
                        onSkipPermissionOnboarding = { activity.skipPermissionOnboarding() },
                        )
                        // The account dialog stays visible while showAccountDialog is set. Its
                        // dismiss callback clears that flag, retry fetches the capabilities again
                        // and a new session is saved before the dialog closes.
                        if (activity.showAccountDialog) {
                            // Without a configured base URL, a fixed fallback address is used. The
                            // same url value goes to the dialog and is stored with a new session,
                            // so the session records whichever address was in use.
                            val url = activity.store.apiBaseUrl ?: "https://sos.example"
                            // Capabilities and the mobile token are passed as they stand at
                            // composition. In onSession the store is written first, then
                            // capabilities are refreshed, then the flag is cleared. onDismiss only
                            // clears the flag and saves nothing.
                            MobileAccountDialog(
                                url,
                                activity.accountCapabilities,
                                activity.store.mobileToken,
                                onRetry = { activity.refreshAccountCapabilities() },
                                onSession = { session ->
                                    activity.store.saveAccountSession(url, session.deviceId, session.token, session.logoutKey)
                                    activity.refreshAccountCapabilities()
                                    activity.showAccountDialog = false
                                },
                                onDismiss = { activity.showAccountDialog = false },
                            )
                        }
                        // The text of this dialog depends on whether an escort, an SOS or a help
                        // request is still recorded in the store. The confirm button calls
                        // logoutMobileAccount in both cases.
                        if (activity.showAccountLogout) {
                            // An escort, an SOS or a pending help request keeps the device protected
                            val protection = activity.store.activeEscortId != null ||
                                activity.store.activeEventId != null ||
                                activity.store.helpRequestEventId != null
                            // Tapping outside the dialog and pressing "Annuler" both clear
                            // showAccountLogout, so either way leaves the flow in the same
                            // state.
                            AlertDialog(
                                onDismissRequest = { activity.showAccountLogout = false },
                                confirmButton = {
                                    TextButton(onClick = { activity.logoutMobileAccount() }) {
                                        // The confirm handler only calls logoutMobileAccount and
                                        // does not reset showAccountLogout itself, so whether the
                                        // dialog closes after confirming depends on that method.
                                        // The button label stays the same whether protection is
                                        // true or false.
                                        Text("Recréer l'identifiant mobile")
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { activity.showAccountLogout = false }) { Text("Annuler") }
                                },
                                title = { Text("Se déconnecter") },
                                text = {
                                    Text(
                                        if (protection) {
                                            "Un SOS ou une activation est en cours. Efface maintenant l'identifiant même s'il n'est plus associé, puis recommence proprement pour cet appareil déjà enregistré côté serveur."
                                        } else {
                                            "L'appareil reste actif tant que Sauveur envoie et garde une trame d'annulation sécurisée. Quitte cet identifiant logiciel sans révoquer l'appareil côté serveur. Ton mot de passe n'est pas requis; l'account_key sera conservée pour une récupération interne."
                                        }
                                    )
                                }
                            )
                        }
                    }
    }
}
