/*
 * Drives MainActivity's settings tab, then checks the store read through app.activity and the
 * devices that app.backend records. Lookups prefer a node under tab-SETTINGS, scrolled into view,
 * and fall back to a node anywhere else, such as in a dialog, when the tab has none. Clicks go
 * through the OnClick semantics action rather than a touch. Results of started activities, from
 * the scanner and the gallery, are delivered by returnResult after the button has started the
 * request. Backend reads take app.backend.lock and pick by id with single, so each needs exactly
 * one device with the id the store holds.
 */
package fr.quatania.sos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The settings tab through the app: its menu and pages, and the account page's activation and dissociation against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SettingsAccountTest {
    /**
     * As a JUnit rule, AppRule is applied around each test and gives the compose rule, the backend
     * and the launch helpers.
     */
    @get:Rule
    val app = AppRule()
    /**
     * This is a getter, so app.compose is read at each use.
     */
    private val compose get() = app.compose

    /** The node in the settings tab, scrolled to, or else the one in a dialog (the other tabs hold the same texts). */
    private fun scrolled(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // The same matcher limited to nodes inside the settings tab.
        val inTab = matcher and hasAnyAncestor(hasTestTag("tab-SETTINGS"))
        // If the tab has no match, the plain matcher is used without scrolling, for example for a
        // dialog's Annuler, and it must then match exactly one node. If the tab has a match, that
        // node is scrolled into view.
        return if (compose.onAllNodes(inTab).fetchSemanticsNodes().isEmpty()) compose.onNode(matcher) else compose.onNode(inTab).performScrollTo()
    }

    // Clicked through its action: a touch may land on what the pager keeps laid out over it.
    private fun click(text: String) = scrolled(hasText(text)).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The field is matched by a shown text, here its label, and its content is replaced rather
     * than added to.
     */
    private fun type(label: String, text: String) = scrolled(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * With substring true, any text containing the given words ends the wait, as with the error
     * message checked for Erreur below.
     */
    private fun awaitText(text: String, substring: Boolean = false) =
        app.waitUntil { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the account page from the settings menu, through scrolled.
     */
    private fun openAccountPage() {
        app.openTab(MainAppTab.SETTINGS)
        click("Mes informations")
    }

    /**
     * single throws if no device, or more than one, has this id, so a missing activation fails
     * here.
     */
    private fun backendDevice(id: String?) = synchronized(app.backend.lock) { app.backend.devices.single { it.id == id } }

    /** Hands the activity the result of the last activity it started for a result, as that activity returns it. */
    private fun returnResult(scenario: ActivityScenario<MainActivity>, result: Intent) = app.activity(scenario) {
        // The button must already have started its request before this call. This takes the last
        // intent started for a result.
        val started = shadowOf(it).nextStartedActivityForResult
        // The result is delivered with RESULT_OK and the given data, as if the started activity
        // had finished.
        shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The started intent is returned so that the test can check which activity the app asked
        // for.
        started.intent
    }

    @Test
    fun scannedActivationQrCodeActivatesThePhone() {
        // launch rather than launchActivated, so the phone starts without activation.
        app.launch().use { scenario ->
            openAccountPage()
            click("Scanner")
            // The scan result carries the activation payload that app.backend builds for code
            // QR-1, with the QR_CODE format a scanner reports.
            val scan = returnResult(scenario, Intent()
                .putExtra(Intents.Scan.RESULT, app.backend.activationPayload("QR-1"))
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
            // The request must have gone to the ZXing scan action.
            assertEquals(Intents.Scan.ACTION, scan.action)
            awaitText("Téléphone activé")
            // Activation must have stored a device id, the backend's HTTPS URL as the API base,
            // and the token the backend issued for that id.
            val deviceId = app.activity(scenario) { it.store.deviceId }
            assertEquals(app.backend.httpsUrl, app.activity(scenario) { it.store.apiBaseUrl })
            assertEquals(backendDevice(deviceId).token, app.activity(scenario) { it.store.mobileToken })
        }
    }

    @Test
    fun typedPayloadWithUnknownCodeShowsTheErrorAndStaysInactive() {
        app.launch().use { scenario ->
            openAccountPage()
            // The payload has the JSON shape of a scanned code, with activation_code and
            // api_base_url, but its code is one the backend does not know.
            type("Code d'activation", """{"activation_code":"INCONNU","api_base_url":"${app.backend.httpsUrl}"}""")
            click("Activer")
            awaitText("Erreur", substring = true)
            // After the failure the store is still not activated, and the Scanner button is still
            // offered.
            assertFalse(app.activity(scenario) { it.store.isActivated })
            compose.onNodeWithText("Scanner").assertExists()
        }
    }

    @Test
    fun dissociationRefusedDuringAnEscortThenConfirmedReachesTheBackend() {
        app.launchActivated().use { scenario ->
            val deviceId = app.activity(scenario) { it.store.deviceId }
            val token = app.activity(scenario) { it.store.mobileToken }
            // Setting activeEscortId makes the phone look as if an escort is running, which blocks
            // dissociation.
            app.activity(scenario) { it.store.activeEscortId = "escort-1" }
            openAccountPage()
            click("Dissocier ce téléphone")
            // This Dissocier is the confirmation's button, found through scrolled's fallback since
            // the tab itself shows Dissocier ce téléphone.
            click("Dissocier")
            awaitText("Impossible de dissocier le téléphone pendant une protection active.")
            // The device's token on the backend is unchanged after the refusal.
            assertEquals(token, backendDevice(deviceId).token)

            // With the escort cleared, the cancel path is passed first, then the confirmation is
            // accepted.
            app.activity(scenario) { it.store.activeEscortId = null }
            click("Dissocier ce téléphone")
            click("Annuler")
            click("Dissocier ce téléphone")
            click("Dissocier")
            app.waitUntil { !app.activity(scenario) { it.store.isActivated } }
            // A different token on the backend shows that the dissociation reached it.
            assertNotEquals(token, backendDevice(deviceId).token)
            compose.onNodeWithText("Scanner").assertExists()
        }
    }

    @Test
    fun menuOpensPagesAndBackClimbsToTheMenu() {
        app.launch().use { scenario ->
            app.openTab(MainAppTab.SETTINGS)
            click("Paramètres")
            // The external button row follows the button mode (Shelly by default).
            compose.onNodeWithText("Bouton Bluetooth").assertExists()
            compose.onNodeWithText("Safee Case").assertDoesNotExist()
            click("Sons et audio opérateur")
            // System back from the Sons et audio page returns to Paramètres, whose clickable
            // Retour sécurisé row must show again.
            app.activity(scenario) { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNode(hasText("Retour sécurisé") and hasClickAction()).assertExists()
            // The top bar's Retour then climbs from Paramètres to the settings menu, where
            // Autorisations is listed.
            compose.onNodeWithContentDescription("Retour").performClick()
            compose.onNodeWithText("Autorisations").assertExists()
            click("Mes informations")
            compose.onNodeWithText("Scanner").assertExists()
        }
    }

    // On the class's w400dp-h900dp screen Robolectric lays the dialog's window out again at every frame, and the
    // text fields' context-menu anchors then write their coordinates each time: Compose never idles. Not so here.
    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun accountRegisteredWithTheMailedCodeAttachesThePhoneThenLogsOut() {
        // The phone is online as a real one is: Robolectric's default network has no validated internet.
        val connectivity = app.context.getSystemService(ConnectivityManager::class.java)
        // The capabilities are set on the active network before launch, so the app sees it online
        // from its first check.
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        app.launchActivated().use { scenario ->
            openAccountPage()
            click("Créer un compte")
            // The label names the accepted mail domain. The typed address is what the backend must
            // record as accountEmail.
            type("E-mail (@organisation.example)", "marie@example.fr")
            click("Envoyer le code")
            // Waiting for the mailed code first ensures the request reached the backend before the
            // code field is filled.
            app.waitUntil { app.backend.lastMailedCode("marie@example.fr") != null }
            awaitText("Code à 8 chiffres")
            // The code is read from what app.backend recorded as mailed to this address.
            type("Code à 8 chiffres", app.backend.lastMailedCode("marie@example.fr")!!)
            type("Mot de passe", "motdepasse-solide")
            click("Créer")
            // accountLogoutKey is set once the phone is attached to the account, and it must equal
            // the device's logoutKey on the backend.
            app.waitUntil { app.activity(scenario) { it.store.accountLogoutKey } != null }
            val deviceId = app.activity(scenario) { it.store.deviceId }
            assertEquals(backendDevice(deviceId).logoutKey, app.activity(scenario) { it.store.accountLogoutKey })
            assertEquals("marie@example.fr", backendDevice(deviceId).accountEmail)
        }
        // The logout is taken from the account page of the next start.
        app.launch().use { scenario ->
            val deviceId = app.activity(scenario) { it.store.deviceId }
            // The relaunch reads the device id again, and the store must still hold it for the
            // lookup below.
            openAccountPage()
            awaitText("Se déconnecter")
            click("Se déconnecter")
            awaitText("Recréer l'identifiant mobile")
            // This button shows only after Se déconnecter and is clicked through its semantics
            // action.
            compose.onNodeWithText("Recréer l'identifiant mobile").performSemanticsAction(SemanticsActions.OnClick)
            // backendDevice takes app.backend.lock again inside this block. JVM monitors are
            // reentrant, so the nesting does not block. The wait allows up to 30 s.
            app.waitUntil(30_000) { synchronized(app.backend.lock) { backendDevice(deviceId).logoutKey } == null }
            // The store's copy of the key is cleared as well.
            assertEquals(null, app.activity(scenario) { it.store.accountLogoutKey })
        }
    }

    @Test
    fun photoPickedFromTheGalleryIsUploadedThenRemoved() {
        val jpeg = File(app.context.cacheDir, "portrait.jpg").apply {
            // Writes a real 32 × 24 JPEG at quality 90 into the cache dir, so the app has a file
            // it can decode as the picked photo.
            outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        app.launchActivated().use { scenario ->
            val deviceId = app.activity(scenario) { it.store.deviceId }
            openAccountPage()
            // The button starts ACTION_GET_CONTENT for a result, and returnResult answers with the
            // file's URI.
            compose.onNodeWithContentDescription("Choisir une photo").performSemanticsAction(SemanticsActions.OnClick)
            val pick = returnResult(scenario, Intent().setData(Uri.fromFile(jpeg)))
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            // The upload is confirmed by the backend recording a photo for the device.
            app.waitUntil { synchronized(app.backend.lock) { backendDevice(deviceId).photo } != null }
            // The delete button appears only after the upload.
            app.waitUntil { compose.onAllNodesWithContentDescription("Supprimer la photo").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Supprimer la photo").performSemanticsAction(SemanticsActions.OnClick)
            app.waitUntil { synchronized(app.backend.lock) { backendDevice(deviceId).photo } == null }
            // Removing the photo also deletes the local file returned by profilePhotoFile.
            app.waitUntil { !app.activity(scenario) { it.profilePhotoFile().isFile } }
        }
    }
}
