package fr.quatania.sos

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.network.SafeZone
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Repères tab composed on its own, its callbacks doing what MainActivity's do: zones saved,
 * deleted and fetched through SosApi on the backend stand-in, contacts sent as the centre's copy.
 */
@RunWith(RobolectricTestRunner::class)
class ReperesTabTest {
    private val composeRule = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(context.packageManager)
                    .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(composeRule)

    private lateinit var backend: BackendStandIn
    private lateinit var api: SosApi
    private lateinit var token: String
    private lateinit var deviceId: String
    private var zones by mutableStateOf(emptyList<SafeZone>())
    private var contacts by mutableStateOf("[]")

    @Before
    fun activate() = runBlocking<Unit> {
        backend = BackendStandIn().start()
        val payload = JSONObject(backend.activationPayload("CODE-R"))
        api = SosApi(payload.getString("api_base_url"))
        val activation = api.activate(payload.getString("activation_code"), "Pixel test")
        token = activation.token
        deviceId = activation.deviceId
    }

    @After
    fun stop() = backend.shutdown()

    private fun refresh() = runBlocking { zones = api.fetchSafeZones(token) }

    private fun showTab() = composeRule.setContent {
        ReperesTab(
            armed = true,
            safeZones = zones,
            safeZonesSyncing = false,
            latitude = 45.76,
            longitude = 4.83,
            onRefreshSafeZones = ::refresh,
            onSafeZoneCreate = { d ->
                runBlocking { api.saveSafeZone(token, d.zoneType, d.label, d.address, d.latitude, d.longitude, d.radiusMeters, d.id) }
                refresh()
            },
            onSafeZoneDelete = { id ->
                runBlocking { api.deleteSafeZone(token, id) }
                refresh()
            },
            onSearchAddress = { query, lat, lng -> api.searchAddresses(query, lat, lng) },
            emergencyContacts = contacts,
            onContactsSave = { json ->
                contacts = json
                runBlocking { api.updateEmergencyContacts(token, deviceId, trustedContactsForCenter(json)) }
            },
        )
    }

    private fun field(label: String): SemanticsNodeInteraction =
        composeRule.onNode(hasSetTextAction() and hasText(label))

    private fun backendContacts(): String? = synchronized(backend.lock) {
        backend.devices.single { it.id == deviceId }.contacts
    }

    @Test
    fun zoneAddedWithTheEditorIsSavedOnTheBackendAndListed() {
        showTab()
        composeRule.onNodeWithText("Aucun lieu sûr enregistré.").assertExists()
        composeRule.onNodeWithContentDescription("Ajouter un lieu sûr").performClick()
        field("Nom du lieu").performTextInput("Chez Léa")
        composeRule.onNodeWithText("Famille").performScrollTo().performClick()
        field("Adresse").performTextInput("place bellecour")
        // The search goes to the backend after a pause; its first answer is picked.
        composeRule.waitUntil(5_000) {
            composeRule.onAllNodes(hasText("Place Bellecour, 69002 Lyon")).fetchSemanticsNodes().isNotEmpty()
        }
        composeRule.onNodeWithText("Place Bellecour, 69002 Lyon").performScrollTo().performClick()
        composeRule.onNodeWithText("200 m").performScrollTo().performClick()
        composeRule.onNodeWithText("Enregistrer").performScrollTo().performClick()
        composeRule.waitForIdle()

        val saved = runBlocking { api.fetchSafeZones(token) }.single()
        assertEquals(listOf("FAMILY", "Chez Léa", "Place Bellecour, 69002 Lyon"), listOf(saved.zoneType, saved.label, saved.address))
        assertEquals(45.757814, saved.lat, 1e-6)
        assertEquals(200, saved.radiusMeters)
        composeRule.onNodeWithText("Chez Léa").assertExists()
        composeRule.onNodeWithText("Rayon 200 m").assertExists()
    }

    @Test
    fun refreshListsTheZoneModifierChangesItSupprimerConfirmedDeletesIt() {
        runBlocking { api.saveSafeZone(token, "WORK", "Bureau", null, 48.8566, 2.3522, 100) }
        showTab()
        composeRule.onNodeWithText("Actualiser").performClick()
        composeRule.onNodeWithText("Position enregistrée").assertExists()

        composeRule.onNodeWithContentDescription("Options de Bureau").performClick()
        composeRule.onNodeWithText("Modifier").performClick()
        composeRule.onNodeWithText("Modifier le lieu sûr").assertExists()
        field("Bureau").performTextReplacement("Atelier")
        composeRule.onNodeWithText("500 m").performScrollTo().performClick()
        composeRule.onNodeWithText("Enregistrer").performScrollTo().performClick()
        composeRule.waitForIdle()
        val changed = runBlocking { api.fetchSafeZones(token) }.single()
        assertEquals(listOf("WORK", "Atelier", "500"), listOf(changed.zoneType, changed.label, changed.radiusMeters.toString()))
        composeRule.onNodeWithText("Rayon 500 m").assertExists()

        // Dismissing the confirmation keeps the zone; confirming deletes it on the backend.
        composeRule.onNodeWithContentDescription("Options de Atelier").performClick()
        composeRule.onNodeWithText("Supprimer").performClick()
        composeRule.onNodeWithText("Annuler").performClick()
        assertEquals(1, runBlocking { api.fetchSafeZones(token) }.size)
        composeRule.onNodeWithContentDescription("Options de Atelier").performClick()
        composeRule.onNodeWithText("Supprimer").performClick()
        composeRule.onNodeWithText("Supprimer ce lieu sûr ?").assertExists()
        composeRule.onNodeWithText("Supprimer").performClick()
        composeRule.waitForIdle()
        assertEquals(emptyList<SafeZone>(), runBlocking { api.fetchSafeZones(token) })
        composeRule.onNodeWithText("Aucun lieu sûr enregistré.").assertExists()
    }

    @Test
    fun systemManagedZoneOffersVoirOnly() {
        zones = listOf(SafeZone("sys-1", "POLICE", "Commissariat", "2 rue de la Charité, Lyon", 45.7560, 4.8330, 150, "SYSTEM", true, true))
        showTab()
        composeRule.onNodeWithContentDescription("Options de Commissariat").performClick()
        composeRule.onNodeWithText("Modifier").assertDoesNotExist()
        composeRule.onNodeWithText("Supprimer").assertDoesNotExist()
        composeRule.onNodeWithText("Voir").performClick()
        composeRule.onNodeWithText("2 rue de la Charité, Lyon · Rayon 150 m").assertExists()
        composeRule.onNodeWithText("Fermer").performClick()
        composeRule.onNodeWithText("Fermer").assertDoesNotExist()
    }

    @Test
    fun contactWithAValidPhoneIsSyncedWithoutItsSmsOneWithTwoDigitsIsRefused() {
        showTab()
        composeRule.onNodeWithText("Contacts").performClick()
        composeRule.onNodeWithContentDescription("Ajouter un contact").performClick()
        field("Nom").performTextInput("Léa")
        field("Téléphone").performTextInput("12")
        composeRule.onNodeWithText("Numéro de téléphone invalide.").assertExists()
        composeRule.onNodeWithText("Enregistrer").assertIsNotEnabled()

        field("12").performTextReplacement("06 12 34 56 78")
        composeRule.onNodeWithText("Enregistrer").performClick()
        composeRule.waitForIdle()
        val sent = JSONArray(backendContacts()).getJSONObject(0)
        assertEquals("Léa", sent.getString("name"))
        assertEquals("06 12 34 56 78", sent.getString("phone"))
        assertFalse(sent.has("message"))
        // The phone keeps the SMS text.
        assertEquals("Peux-tu m’appeler dès que possible ? J’ai besoin de te parler.", JSONArray(contacts).getJSONObject(0).getString("message"))
        composeRule.onNodeWithText("Léa").assertExists()
    }

    @Test
    fun smsIsPrefilledAndAppelerWithoutThePermissionOpensTheDialer() {
        contacts = JSONArray().put(JSONObject().put("name", "Léa").put("phone", "+33 6 12 34 56 78").put("message", "Rappelle-moi")).toString()
        showTab()
        composeRule.onNodeWithText("Contacts").performClick()
        val activity = shadowOf(composeRule.activity)

        composeRule.onNodeWithText("SMS").performClick()
        val sms = activity.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto" to "+33612345678", sms.data!!.scheme to sms.data!!.schemeSpecificPart)
        assertEquals("Rappelle-moi", sms.getStringExtra("sms_body"))

        composeRule.onNodeWithText("Appeler").performClick()
        val request = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        composeRule.runOnUiThread {
            composeRule.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
            )
        }
        composeRule.waitForIdle()
        val dial = activity.nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel" to "+33612345678", dial.data!!.scheme to dial.data!!.schemeSpecificPart)
    }
}
