package fr.quatania.sos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
import fr.quatania.sos.sia.MobileSiaSender
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.backend.BackendStandIn
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import fr.quatania.sos.stubs.sia.SiaReceiverStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings pages' jobs, the tab composed on its own with callbacks doing them through the app's code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SettingsPagesTest {
    private val compose = createAndroidComposeRule(ComponentActivity::class.java)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(compose)

    private fun open(vararg rows: String) = rows.forEach { compose.onNodeWithText(it).performScrollTo().performClick() }

    private fun awaitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun centreTestReachableThenUnreachableWhenDown() {
        val backend = BackendStandIn().start()
        val url = JSONObject(backend.activationPayload("CODE-1")).getString("api_base_url")
        compose.setContent { SettingsTabUnderTest(onCenterConnectionTest = { SosApi(url).testCenterConnection() }) }
        open("Centre de télésurveillance", "Tester")
        awaitText("Centre joignable")
        backend.shutdown()
        open("Tester")
        awaitText("Centre injoignable")
    }

    @Test
    fun siaTestFrameReachesTheReceiverAndItsResultShows() = SiaReceiverStub().use { receiver ->
        val config = MobileSiaConfig.fromJson(
            JSONObject().put("enabled", true).put("account", "1234").put("primary_host", "127.0.0.1")
                .put("primary_port", receiver.port).put("ack_timeout_ms", 500).put("max_attempts", 1),
        )!!
        var last by mutableStateOf<MobileSiaSendResult?>(null)
        compose.setContent {
            SettingsTabUnderTest(
                mobileSiaConfig = config,
                mobileSiaLastResult = last,
                onMobileSiaTransmissionTest = { MobileSiaSender.sendTest(config, 5).also { last = it }.acknowledged },
            )
        }
        open("Centre de télésurveillance", "Tester la transmission SIA")
        awaitText("Dernier test : acquitté (primary)")
        assertEquals("1234", receiver.received.single().account)
    }

    @Test
    fun secureReturnCodesSavedInTheStore() {
        AndroidKeyStoreProvider.install()
        val store = SecureDeviceStore(ApplicationProvider.getApplicationContext())
        compose.setContent {
            SettingsTabUnderTest(onEscortCodesSave = { security, duress ->
                store.escortSecurityCode = security
                store.escortDuressCode = duress
            })
        }
        open("Paramètres", "Retour sécurisé", "Modifier les codes")
        val security = compose.onNode(hasSetTextAction() and hasText("Code normal"))
        val duress = compose.onNode(hasSetTextAction() and hasText("Code de contrainte"))
        // Non-digits dropped, cut at 8 digits.
        security.performScrollTo().performTextReplacement("1234-5678 9")
        duress.performScrollTo().performTextReplacement("4321")
        open("Enregistrer")
        assertEquals("12345678", store.escortSecurityCode)
        assertEquals("4321", store.escortDuressCode)
    }

    @Test
    fun speakerphoneToggleReachesItsCallback() {
        val toggles = mutableListOf<Boolean>()
        compose.setContent { SettingsTabUnderTest(onSpeakerphoneToggle = { toggles += it }) }
        open("Paramètres", "Sons et audio opérateur")
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        assertEquals(listOf(true), toggles)
    }

    @Test
    fun strongestButtonFirstAssociatedThenPressConfiguredAsSos() {
        fun advert(address: String, rssi: Int) =
            ShellyBluAdvertisement(address, "SBBT-$address", rssi, 1, null, 90, false, 0, 0)
        var address by mutableStateOf<String?>(null)
        val configs = mutableListOf<Pair<ShellyButtonPress, BluButtonActionConfig>>()
        compose.setContent {
            SettingsTabUnderTest(
                buttonMode = "shelly",
                buttonAddress = address,
                discoveredButtons = listOf(advert("AA", -80), advert("BB", -45)),
                onButtonAssociate = { address = it.address },
                onButtonActionConfig = { press, config -> configs += press to config },
            )
        }
        open("Paramètres", "Bouton Bluetooth")
        compose.onAllNodesWithText("Associer ce bouton").onFirst().performClick()
        assertEquals("BB", address)
        open("Appui simple", "SOS")
        assertEquals(listOf(ShellyButtonPress.SINGLE_PRESS to BluButtonActionConfig(BluButtonAction.SOS)), configs)
    }
}

@androidx.compose.runtime.Composable
private fun SettingsTabUnderTest(
    onCenterConnectionTest: suspend () -> Boolean = { true },
    mobileSiaConfig: MobileSiaConfig? = null,
    mobileSiaLastResult: MobileSiaSendResult? = null,
    onMobileSiaTransmissionTest: suspend () -> Boolean = { true },
    onSpeakerphoneToggle: (Boolean) -> Unit = {},
    onEscortCodesSave: (String, String) -> Unit = { _, _ -> },
    buttonMode: String = "",
    buttonAddress: String? = null,
    discoveredButtons: List<ShellyBluAdvertisement> = emptyList(),
    onButtonAssociate: (ShellyBluAdvertisement) -> Unit = {},
    onButtonActionConfig: (ShellyButtonPress, BluButtonActionConfig) -> Unit = { _, _ -> },
) = SettingsTab(
    payload = "", onPayloadChange = {}, onScanClick = {}, onActivateClick = {}, armed = true,
    deviceId = "dev-1", activatedAt = 0, apiBaseUrl = null, profilePhotoPath = null,
    networkConnected = true, centerConnected = false, onPhoneDissociate = {},
    accountActionLabel = "Créer un compte", accountSessionActive = false, onAccountAction = {},
    onProfilePhotoCamera = {}, onProfilePhotoGallery = {}, onProfilePhotoDelete = {},
    onCenterConnectionTest = onCenterConnectionTest, mobileSiaConfig = mobileSiaConfig,
    mobileSiaLastResult = mobileSiaLastResult, mobileSiaSyncedAt = 0,
    onMobileSiaTransmissionTest = onMobileSiaTransmissionTest, snackbarHostState = SnackbarHostState(),
    permissionState = OnboardingPermissionState(), onOpenPermissionOnboarding = {},
    speakerphoneEnabled = false, onSpeakerphoneToggle = onSpeakerphoneToggle, appSilentModeEnabled = false,
    onAppSilentModeToggle = {}, escortSecurityCode = "2580", escortDuressCode = "9870",
    onEscortCodesSave = onEscortCodesSave, mobileAppMode = "full",
    buttonMode = buttonMode, buttonAddress = buttonAddress, buttonName = null, buttonLastDetectedAt = 0,
    buttonBattery = null, buttonRssi = null, buttonScanning = false, discoveredButtons = discoveredButtons,
    escortFavorites = emptyList(), buttonActionConfigs = null, onButtonScan = {}, onButtonAssociate = onButtonAssociate,
    onButtonRemove = {}, onButtonActionConfig = onButtonActionConfig, safeeCaseSnapshot = null,
    safeeCaseScanning = false, discoveredSafeeCases = emptyList(), onSafeeCaseEnabledChange = {},
    onSafeeCaseSupervisionChange = {}, onSafeeCaseScan = {}, onSafeeCaseAssociate = {}, onSafeeCaseForget = {},
    onSafeeCaseTestTrigger = {}, wkf300Snapshot = null, wkf300Scanning = false, discoveredWkf300Devices = emptyList(),
    onWkf300Scan = {}, onWkf300Associate = {}, onWkf300Forget = {}, onWkf300ProfileEnabledChange = { _, _ -> },
    onWkf300AjaxPanicEnabledChange = {},
)
