package fr.quatania.sos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.sia.MobileSiaConfig
import fr.quatania.sos.sia.MobileSiaSendResult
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
