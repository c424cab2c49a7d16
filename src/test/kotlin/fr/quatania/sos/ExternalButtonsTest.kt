package fr.quatania.sos

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import fr.quatania.sos.ble.safee.SafeeCaseForegroundService
import fr.quatania.sos.ble.safee.SafeeCaseRepository
import fr.quatania.sos.ble.wkf300.Wkf300Repository
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.ShellyBluScanReceiver
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.stubs.ajax.AjaxGatewayStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The external buttons' settings pages (Shelly BLU, Safee Case, WKF300 and its Ajax account) from the app's
 * start: the backend stand-in's device config chooses the button, Robolectric's Bluetooth stack plays it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ExternalButtonsTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose
    private val context get() = app.context as Application
    private val adapter get() = context.getSystemService(BluetoothManager::class.java).adapter

    @Before
    fun bluetoothOn() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(adapter).setEnabled(true)
    }

    private fun inSettings(text: String) = hasText(text) and hasAnyAncestor(hasTestTag("tab-SETTINGS"))

    /** Clicks each text's node in turn (by its click action: the app's snackbars may lie over it). */
    private fun open(vararg texts: String) = texts.forEach { click(compose.onNode(inSettings(it))) }

    private fun click(node: SemanticsNodeInteraction) = node.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun awaitText(text: String) = app.waitUntil { compose.onAllNodes(inSettings(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Activated against a centre whose device config names [mode], on the settings' protection page. */
    private fun launchWithButton(mode: String): ActivityScenario<MainActivity> {
        app.backend.externalButtonMode = mode
        val scenario = app.launchActivated()
        app.waitUntil { app.activity(scenario) { it.store.externalButtonMode } == mode }
        // A fresh phone has no active event (an earlier test's SOS may have left one in the store).
        app.activity(scenario) { it.store.activeEventId = null }
        app.openTab(MainAppTab.SETTINGS)
        open("Paramètres")
        return scenario
    }

    /** Runs, as the system does, the service the app has started with [action]. */
    private fun runStarted(action: String) = app.runService(app.startedService(action))

    private fun advertisement(address: String, vararg fields: Int, rssi: Int = -60): ScanResult {
        val record = ScanRecord.parseFromBytes(ByteArray(fields.size) { fields[it].toByte() })
        return ScanResult(adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos())
    }

    /** A Shelly BLU Button frame: BTHome v2 service data (packet id, button event) and its name. */
    private fun bthome(address: String, packetId: Int, event: Int, rssi: Int) = advertisement(
        address, 0x02, 0x01, 0x06, 8, 0x16, 0xD2, 0xFC, 0x40, 0x00, packetId, 0x3A, event,
        10, 0x09, *"SBBT-002C".map { it.code }.toIntArray(), rssi = rssi,
    )

    /** Hands [results] to the scan the app has just started, as the Bluetooth stack does. */
    private fun deliver(scenario: ActivityScenario<MainActivity>, vararg results: ScanResult) {
        val le = shadowOf(adapter.bluetoothLeScanner)
        app.waitUntil { le.scanCallbacks.isNotEmpty() }
        app.activity(scenario) { results.forEach { le.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) } }
    }

    /** Waits until the app's active event is one the centre has recorded (the SOS sent, its answer kept). */
    private fun awaitSosAtTheCentre(scenario: ActivityScenario<MainActivity>) =
        app.waitUntil(30_000) { app.activity(scenario) { it.store.activeEventId }?.let { it in app.backend.eventIds() } == true }

    @Test
    fun bluButtonFoundIsAssociatedAndAPressConfiguredAsSosRaisesOne() {
        val button = "A4:C1:38:12:34:56"
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true)
        launchWithButton("shelly").use { scenario ->
            open("Bouton Bluetooth", "Rechercher un bouton")
            deliver(scenario, bthome("11:22:33:44:55:66", 1, 0, rssi = -80), bthome(button, 2, 0, rssi = -45))
            awaitText("Associer ce bouton")
            // Strongest signal first.
            click(compose.onAllNodes(inSettings("Associer ce bouton")).onFirst())
            assertEquals(button, app.activity(scenario) { it.store.bluButtonAddress })

            // Android creates the companion association asked for: the app has the button's presence observed.
            val manager = app.activity(scenario) { it.getSystemService(CompanionDeviceManager::class.java) }
            val companion = shadowOf(manager)
            companion.addAssociation(button)
            app.activity(scenario) { companion.lastAssociationCallback.onAssociationCreated(manager.myAssociations.single()) }
            assertTrue(button.equals(companion.lastObservingDevicePresenceDeviceAddress, ignoreCase = true))

            open("Appui simple", "SOS")
            assertEquals(BluButtonAction.SOS, app.activity(scenario) { it.store.getBluButtonActionConfig(ShellyButtonPress.SINGLE_PRESS).action })
            // The system hands the button's single press to the app's scan receiver.
            val press = bthome(button, 3, 0x01, rssi = -50)
            ShellyBluScanReceiver().onReceive(context, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(press)))
            runStarted(SosForegroundService.ACTION_BLU_ADVERTISEMENT)
            awaitSosAtTheCentre(scenario)
        }
    }

    @Test
    fun safeeCaseFoundIsAssociatedAndItsLocalTestRaisesAnSos() {
        val case = "AA:BB:CC:00:00:01"
        launchWithButton("safee").use { scenario ->
            open("Safee Case", "Scanner le bouton")
            deliver(scenario, advertisement(case, 0x02, 0x01, 0x06, 11, 0x09, *"Safee case".map { it.code }.toIntArray()))
            awaitText("Associer")
            open("Associer")
            assertEquals(case, SafeeCaseRepository(context).deviceAddress)

            open("Declencher un test local")
            compose.onNodeWithText("Declencher").performSemanticsAction(SemanticsActions.OnClick)
            runStarted(SafeeCaseForegroundService.ACTION_TEST_TRIGGER)
            runStarted(SosForegroundService.ACTION_TRIGGER_EXTERNAL_SOS)
            awaitSosAtTheCentre(scenario)
        }
    }

    /** A WKF300 advertisement: Eddystone-UID (service 0xFEAA) in the WKF300's namespace. */
    private fun eddystone(address: String) = advertisement(
        address, 0x02, 0x01, 0x06, 0x03, 0x03, 0xAA, 0xFE, 23, 0x16, 0xAA, 0xFE, 0x00, 0xEE,
        0x00, 0x71, 0x75, 0x65, 0x63, 0x6C, 0x69, 0x6E, 0x6B, 0x00, 0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F, 0, 0,
    )

    @Test
    fun wkf300FoundIsAssociatedSwitchedOffAndForgotten() {
        launchWithButton("wkf300").use { scenario ->
            open("WKF300", "Associer un WKF300")
            deliver(scenario, eddystone("C4:7F:0E:11:22:33"))
            awaitText("WKF300 detecte")
            open("Associer")
            val repository = Wkf300Repository(context)
            assertEquals("C4:7F:0E:11:22:33", repository.profiles().single().deviceAddress)

            // The profile's switch is the page's last one.
            click(compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("tab-SETTINGS"))).onLast())
            assertFalse(repository.profiles().single().enabled)
            open("Oublier")
            assertTrue(repository.profiles().isEmpty())
        }
    }

    @Test
    fun ajaxAccountLogsInListsSpacesAndSendsAPanicTest() = AjaxGatewayStub().use { gateway ->
        gateway.addUser(AjaxGatewayStub.User("claire@example.fr", "Secret-2026", "5A3F09C1", listOf(AjaxGatewayStub.Space("SP-1", "Maison"))))
        System.setProperty("fr.quatania.sos.ajax.gateway", gateway.url)
        try {
            launchWithButton("wkf300").use { scenario ->
                open("WKF300")
                // The page's first switch sends the Ajax panic along with the WKF300's SOS.
                click(compose.onAllNodes(isToggleable() and hasAnyAncestor(hasTestTag("tab-SETTINGS"))).onFirst())
                assertTrue(Wkf300Repository(context).ajaxPanicEnabled)
                open("Configurer le compte Ajax")
                compose.onNode(hasSetTextAction() and hasText("Email ou login Ajax")).performTextInput("claire@example.fr")
                compose.onNode(hasSetTextAction() and hasText("Mot de passe")).performTextInput("Secret-2026")
                open("Connexion Ajax")
                awaitText("Maison")

                // The panic test opens its confirmation after a 3-second hold, on the app's (compose) clock.
                val enabled = inSettings("Declencher un test panique Ajax") and isEnabled()
                app.waitUntil { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
                val panic = compose.onNode(enabled).performScrollTo()
                // The finger goes on the screen's foot, where a snackbar (the activation's, a status) may lie.
                app.waitUntil { app.activity(scenario) { it.snackbarHostState.currentSnackbarData.also { s -> s?.dismiss() } == null } }
                compose.waitForIdle()
                // A plain tap opens nothing.
                panic.performTouchInput { down(center); up() }
                compose.mainClock.advanceTimeBy(3_100)
                compose.waitForIdle()
                assertTrue(compose.onAllNodesWithText("Tester").fetchSemanticsNodes().isEmpty())
                panic.performTouchInput { down(center) }
                compose.mainClock.advanceTimeBy(3_100)
                // The confirmation is a dialog, a window of its own shown a frame later.
                app.waitUntil { compose.onAllNodesWithText("Tester").fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Tester").performSemanticsAction(SemanticsActions.OnClick)
                app.waitUntil(30_000) { gateway.panics.isNotEmpty() }
                awaitText("Succes")
                assertEquals(AjaxGatewayStub.Panic("5A3F09C1", "SP-1", null, null), gateway.panics.single())
            }
        } finally {
            System.clearProperty("fr.quatania.sos.ajax.gateway")
        }
    }
}
