/*
 * Drives the Repères tab of an activated app through Compose semantics, then checks both the
 * screen and what app.backend holds. The helpers read the backend's device and zone maps under
 * app.backend.lock, because the app's network calls change them from other threads. Zone tests
 * seed zones with serveZone, open the tab, press Actualiser and wait in idle until
 * safeZonesSyncing clears. Each later editor action is also followed by idle before the backend is
 * read. Contact tests wait on the device's contacts string instead, and the SMS and call test
 * reads the intents the application shadow recorded.
 */
package fr.quatania.sos

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import fr.quatania.sos.stubs.backend.Zone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Repères tab of the activated app: safe zones and trusted contacts kept on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReperesTabTest {
    /**
     * As a JUnit rule, AppRule is applied around each test and supplies the compose rule, the
     * backend, the context and the launch helpers these tests use.
     */
    @get:Rule
    val app = AppRule()
    /**
     * This is a getter, so each use reads app.compose at call time rather than once when the class
     * is built.
     */
    private val compose get() = app.compose

    /** The editors are dialogs; the escort page beside this one has fields of the same names. */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog()))

    /**
     * Matches a node with this text inside a dialog, such as a type chip, a search answer, a
     * radius chip or Enregistrer. The same words elsewhere on screen are then not picked.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Limits the match to nodes under the node tagged page-REPERES, so texts like Actualiser or
     * Contacts resolve to this tab's copy.
     */
    private fun onPage(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("page-REPERES")))

    /**
     * single() throws if the backend holds no device or more than one, so these tests rely on
     * exactly one activation. The value is null until the app has sent contacts.
     */
    private fun contacts(): String? = synchronized(app.backend.lock) { app.backend.devices.single().contacts }

    /**
     * The list of bodies is built while the lock is held, so the zone map cannot change during the
     * copy.
     */
    private fun backendZones(): List<JSONObject> = synchronized(app.backend.lock) { app.backend.zones.values.map { it.body } }

    /** Puts a zone with these fields among the activated phone's zones on the backend. */
    private fun serveZone(body: JSONObject) = synchronized(app.backend.lock) {
        // Each call takes a new id from newId("zone") and stores the zone under it for the only
        // device, so repeated calls add zones rather than replace them.
        Zone(app.backend.newId("zone"), app.backend.devices.single(), body).also { app.backend.zones[it.id] = it }
    }

    /**
     * Every seeded zone is a WORK zone at the same position, and only the label and radius differ.
     * Callers add more fields with put, which returns this same JSONObject.
     */
    private fun zone(label: String, radius: Int) = JSONObject().put("zone_type", "WORK").put("label", label)
        .put("lat", 48.8566).put("lng", 2.3522).put("radius_meters", radius)

    /** Launched, activated, the Repères tab open and its zones fetched. */
    private fun openReperes(): ActivityScenario<MainActivity> = app.launchActivated().also { scenario ->
        app.openTab(MainAppTab.REPERES)
        // Actualiser starts a fetch of the zones, including any seeded before the tab opened, and
        // idle then waits for that fetch to end.
        onPage("Actualiser").performClick()
        idle(scenario)
    }

    /** Until the tab's syncing state is over: it holds while the result's snackbar shows, whose time is run out here. */
    private fun idle(scenario: ActivityScenario<MainActivity>) = app.waitUntil {
        // advanceTimeBy runs Compose frames and delays on the test clock. After enough turns a
        // timed snackbar has expired, even though the wall clock has barely moved.
        compose.mainClock.advanceTimeBy(1_000)
        // The flag is read inside app.activity, against the live MainActivity, and the wait ends
        // on the first turn that reads false.
        !app.activity(scenario) { it.safeZonesSyncing }
    }

    @Test
    fun zoneAddedWithTheEditorIsSavedOnTheBackendAndListed() {
        // use closes the scenario when the block ends, even if an assertion fails.
        openReperes().use { scenario ->
            onPage("Aucun lieu sûr enregistré.").assertExists()
            // The backend holds no zone yet, which is why the empty-list text was expected just
            // before this.
            compose.onNodeWithContentDescription("Ajouter un lieu sûr").performClick()
            field("Nom du lieu").performTextInput("Chez Léa")
            // This chip must reach the backend as zone_type FAMILY, as the assertion below checks.
            inDialog("Famille").performScrollTo().performClick()
            field("Adresse").performTextInput("place bellecour")
            // The search goes to the backend after a pause; its first answer is picked.
            app.waitUntil { compose.onAllNodes(hasText("Place Bellecour, 69002 Lyon")).fetchSemanticsNodes().isNotEmpty() }
            // performScrollTo comes first because the answer may sit below the dialog's visible
            // area. Picking it fills the address and the coordinates compared below.
            inDialog("Place Bellecour, 69002 Lyon").performScrollTo().performClick()
            // The 200 m chip must reach the backend as radius_meters 200 and show in the list as
            // Rayon 200 m.
            inDialog("200 m").performScrollTo().performClick()
            inDialog("Enregistrer").performScrollTo().performClick()
            // Saving starts a sync, and the backend is read only after idle has seen it end.
            idle(scenario)

            // single() also proves that exactly one zone was created, not two.
            val saved = backendZones().single()
            assertEquals(listOf("FAMILY", "Chez Léa", "Place Bellecour, 69002 Lyon", 200),
                listOf(saved.getString("zone_type"), saved.getString("label"), saved.getString("address"), saved.getInt("radius_meters")))
            // The latitude comes from the picked search answer and is a double, so it is compared
            // within 1e-6.
            assertEquals(45.757814, saved.getDouble("lat"), 1e-6)
            onPage("Chez Léa").assertExists()
            onPage("Rayon 200 m").assertExists()
        }
    }

    @Test
    fun modifierChangesTheZoneAndSupprimerConfirmedDeletesItOnTheBackend() {
        // The zone is seeded after launch but before the tab opens, so the refresh below is what
        // brings it into the list.
        app.launchActivated().use { scenario ->
            serveZone(zone("Bureau", 100))
            app.openTab(MainAppTab.REPERES)
            onPage("Actualiser").performClick()
            idle(scenario)

            // Each row's options button has a content description that carries the zone's label,
            // here Bureau.
            compose.onNodeWithContentDescription("Options de Bureau").performClick()
            compose.onNodeWithText("Modifier").performClick()
            // The name field is found by its current text, Bureau, because the editor opens filled
            // with the existing label.
            field("Bureau").performTextReplacement("Atelier")
            inDialog("500 m").performScrollTo().performClick()
            inDialog("Enregistrer").performScrollTo().performClick()
            idle(scenario)
            val changed = backendZones().single()
            // zone_type stays WORK. Only the label and the radius were edited.
            assertEquals(listOf("WORK", "Atelier", 500), listOf(changed.getString("zone_type"), changed.getString("label"), changed.getInt("radius_meters")))
            onPage("Rayon 500 m").assertExists()

            // Dismissing the confirmation keeps the zone; confirming deletes it on the backend.
            compose.onNodeWithContentDescription("Options de Atelier").performClick()
            compose.onNodeWithText("Supprimer").performClick()
            // Annuler closes the confirmation, and the menu is opened again below to reach
            // Supprimer a second time.
            compose.onNodeWithText("Annuler").performClick()
            compose.onNodeWithContentDescription("Options de Atelier").performClick()
            compose.onNodeWithText("Supprimer").performClick()
            // onNodeWithText needs exactly one match, so at this point the confirmation's button
            // must be the only Supprimer on screen.
            compose.onNodeWithText("Supprimer ce lieu sûr ?").assertExists()
            compose.onNodeWithText("Supprimer").performClick()
            idle(scenario)
            // An empty list on the backend shows that the delete went through, not only that the
            // row was removed from the screen.
            assertEquals(emptyList<JSONObject>(), backendZones())
            onPage("Aucun lieu sûr enregistré.").assertExists()
        }
    }

    @Test
    fun zonesTheBackendManagesOfferNoDelete() {
        app.launchActivated().use { scenario ->
            serveZone(zone("Commissariat", 150).put("source", "SYSTEM").put("system_managed", true).put("can_delete", false))
            serveZone(zone("Mairie", 150).put("can_delete", false))
            // The first zone is flagged SYSTEM, system_managed and not deletable. The second is
            // only not deletable.
            app.openTab(MainAppTab.REPERES)
            onPage("Actualiser").performClick()
            idle(scenario)

            // A system-managed zone is left out of the list; one the phone may not delete offers Voir only.
            onPage("Commissariat").assertDoesNotExist()
            compose.onNodeWithContentDescription("Options de Mairie").performClick()
            compose.onNodeWithText("Modifier").assertDoesNotExist()
            compose.onNodeWithText("Supprimer").assertDoesNotExist()
            compose.onNodeWithText("Voir").performClick()
            // Voir opens a read-only view whose summary line joins the saved position with the 150
            // m radius seeded above.
            compose.onNodeWithText("Position enregistrée · Rayon 150 m").assertExists()
        }
    }

    @Test
    fun contactWithAValidPhoneIsSyncedToTheBackendOneWithTwoDigitsIsRefused() {
        app.launchActivated().use { scenario ->
            app.openTab(MainAppTab.REPERES)
            // Contacts switches the Repères tab to its contacts page. No zone fetch is needed
            // here.
            onPage("Contacts").performClick()
            compose.onNodeWithContentDescription("Ajouter un contact").performClick()
            field("Nom").performTextInput("Léa")
            // Two digits are enough to hit the invalid-number case: the error shows and
            // Enregistrer stays disabled.
            field("Téléphone").performTextInput("12")
            compose.onNodeWithText("Numéro de téléphone invalide.").assertExists()
            inDialog("Enregistrer").assertIsNotEnabled()

            // The phone field now holds 12, so it is matched by that text and its whole content is
            // replaced.
            field("12").performTextReplacement("06 12 34 56 78")
            inDialog("Enregistrer").performClick()
            // Read through the activity, so that the app's main thread runs while waiting.
            app.waitUntil { app.activity(scenario) { contacts() } != null }
            // The backend keeps the contacts as a JSON array string, and the first entry is the
            // one just saved.
            val sent = JSONArray(contacts()).getJSONObject(0)
            // The phone reaches the backend as typed, spaces included.
            assertEquals("Léa" to "06 12 34 56 78", sent.getString("name") to sent.getString("phone"))
            // The centre gets no SMS text.
            assertFalse(sent.has("message"))
            onPage("Léa").assertExists()
        }
    }

    @Test
    fun smsIsPrefilledAndAppelerWithoutThePermissionOpensTheDialer() {
        app.launchActivated().use { scenario ->
            val contacts = JSONArray().put(JSONObject().put("name", "Léa").put("phone", "+33 6 12 34 56 78").put("message", "Rappelle-moi"))
            // The contact, with a message, is written straight into the activity by saveContacts,
            // without going through the editor.
            app.activity(scenario) { it.saveContacts(contacts.toString()) }
            app.openTab(MainAppTab.REPERES)
            onPage("Contacts").performClick()
            val application = shadowOf(app.context as Application)
            // Intents recorded during launch are cleared, so the next nextStartedActivity is the
            // one the SMS button starts.
            application.clearNextStartedActivities()

            onPage("SMS").performClick()
            val sms = application.nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, sms.action)
            // The URI drops the spaces: +33 6 12 34 56 78 becomes +33612345678 in the smsto URI.
            assertEquals("smsto" to "+33612345678", sms.data!!.scheme to sms.data!!.schemeSpecificPart)
            // The contact's own message is carried as the sms_body extra.
            assertEquals("Rappelle-moi", sms.getStringExtra("sms_body"))

            // Appeler asks for CALL_PHONE first. The test answers that request itself by calling
            // onRequestPermissionsResult with PERMISSION_DENIED.
            onPage("Appeler").performClick()
            app.activity(scenario) { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            // waitForIdle lets the app act on the denial before the next started intent is read.
            compose.waitForIdle()
            val dial = application.nextStartedActivity
            // With the permission denied the app opens ACTION_DIAL, which needs no permission, for
            // the same spaceless number.
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel" to "+33612345678", dial.data!!.scheme to dial.data!!.schemeSpecificPart)
        }
    }
}
