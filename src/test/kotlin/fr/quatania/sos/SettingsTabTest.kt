package fr.quatania.sos

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.ble.safee.SafeeCaseSnapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The settings tab composed on its own (the activity's jobs stand as callbacks). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SettingsTabTest {
    private val compose = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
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

    @Test
    fun menuOpensPagesAndBackReturns() {
        val dissociations = mutableListOf<Unit>()
        compose.setContent {
            settingsTab(armed = true, buttonMode = "safee", onPhoneDissociate = { dissociations += Unit })
        }
        compose.onNodeWithText("Mes informations").performClick()
        compose.onNodeWithText("Téléphone activé").assertExists()
        // Dissociation asks first; "Annuler" dissociates nothing.
        compose.onNodeWithText("Dissocier ce téléphone").performScrollTo().performClick()
        compose.onNodeWithText("Annuler").performClick()
        assertEquals(0, dissociations.size)
        compose.onNodeWithText("Dissocier ce téléphone").performScrollTo().performClick()
        compose.onNodeWithText("Dissocier").performClick()
        assertEquals(1, dissociations.size)
        compose.onNodeWithContentDescription("Retour").performScrollTo().performClick()

        // Protection page: the external button row follows the mode; its page goes back to protection.
        compose.onNodeWithText("Paramètres").performClick()
        compose.onNodeWithText("Bouton Bluetooth").assertDoesNotExist()
        compose.onNodeWithText("Safee Case").performClick()
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Sons et audio opérateur").performClick()
        compose.onNodeWithText("Sons et audio opérateur").assertExists()
        // The system back climbs the same way: audio → protection → menu.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Retour sécurisé").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Autorisations").assertExists()
        compose.onNodeWithText("Clair").assertExists()
    }

    @androidx.compose.runtime.Composable
    private fun settingsTab(armed: Boolean, buttonMode: String, onPhoneDissociate: () -> Unit) = SettingsTab(
        payload = "", onPayloadChange = {}, onScanClick = {}, onActivateClick = {}, armed = armed,
        deviceId = "dev-1", activatedAt = 1_700_000_000_000, apiBaseUrl = "https://127.0.0.1", profilePhotoPath = null,
        networkConnected = true, centerConnected = true, onPhoneDissociate = onPhoneDissociate,
        accountActionLabel = "Créer un compte", accountSessionActive = false, onAccountAction = {},
        onProfilePhotoCamera = {}, onProfilePhotoGallery = {}, onProfilePhotoDelete = {},
        onCenterConnectionTest = { true }, mobileSiaConfig = null, mobileSiaLastResult = null, mobileSiaSyncedAt = 0,
        onMobileSiaTransmissionTest = { true }, snackbarHostState = SnackbarHostState(),
        permissionState = OnboardingPermissionState(), onOpenPermissionOnboarding = {},
        speakerphoneEnabled = false, onSpeakerphoneToggle = {}, appSilentModeEnabled = false, onAppSilentModeToggle = {},
        escortSecurityCode = "", escortDuressCode = "", onEscortCodesSave = { _, _ -> }, mobileAppMode = "full",
        buttonMode = buttonMode, buttonAddress = null, buttonName = null, buttonLastDetectedAt = 0, buttonBattery = null,
        buttonRssi = null, buttonScanning = false, discoveredButtons = emptyList(), escortFavorites = emptyList(),
        buttonActionConfigs = null, onButtonScan = {}, onButtonAssociate = {}, onButtonRemove = {},
        onButtonActionConfig = { _, _ -> }, safeeCaseSnapshot = SafeeCaseSnapshot(), safeeCaseScanning = false,
        discoveredSafeeCases = emptyList(), onSafeeCaseEnabledChange = {}, onSafeeCaseSupervisionChange = {},
        onSafeeCaseScan = {}, onSafeeCaseAssociate = {}, onSafeeCaseForget = {}, onSafeeCaseTestTrigger = {},
        wkf300Snapshot = null, wkf300Scanning = false, discoveredWkf300Devices = emptyList(), onWkf300Scan = {},
        onWkf300Associate = {}, onWkf300Forget = {}, onWkf300ProfileEnabledChange = { _, _ -> },
        onWkf300AjaxPanicEnabledChange = {},
    )
}
