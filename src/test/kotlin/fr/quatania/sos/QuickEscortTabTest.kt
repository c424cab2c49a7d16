package fr.quatania.sos

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import fr.quatania.sos.navigation.EscortMapHost
import fr.quatania.sos.network.EscortResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.storage.SecureDeviceStore
import fr.quatania.sos.stubs.backend.BackendStandIn
import fr.quatania.sos.stubs.keystore.AndroidKeyStoreProvider
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The escort tab composed on its own, against the backend stand-in for address search and navigation. */
@RunWith(RobolectricTestRunner::class)
class QuickEscortTabTest {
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
    private val drafts = mutableListOf<EscortDraft>()
    private val favorites = mutableStateOf<List<EscortFavoriteAddress>>(emptyList())
    private val escort = mutableStateOf<EscortResult?>(null)
    private val summary = mutableStateOf<EscortCompletionSummary?>(null)

    @Before
    fun activate() = runBlocking<Unit> {
        backend = BackendStandIn().start()
        val payload = JSONObject(backend.activationPayload("CODE-1"))
        api = SosApi(payload.getString("api_base_url"))
        val activation = api.activate(payload.getString("activation_code"), "Pixel test")
        token = activation.token
        deviceId = activation.deviceId
    }

    @After
    fun stop() = backend.shutdown()

    private fun showTab(
        onFavoriteSave: (EscortFavoriteAddress) -> Unit = {},
        onComplete: (String) -> Boolean = { false },
        onDismiss: () -> Unit = {},
        navigationLoads: MutableList<String> = mutableListOf(),
    ) = composeRule.setContent {
        val active = escort.value
        QuickEscortTab(
            armed = true, escortId = active?.escortSessionId, destinationType = active?.destinationType,
            destinationLabel = active?.destinationLabel, destinationAddress = active?.destinationAddress,
            destinationLat = active?.destinationLat, destinationLng = active?.destinationLng,
            estimatedArrivalAt = active?.estimatedArrivalAt, safetyDeadlineAt = active?.safetyDeadlineAt,
            distanceMeters = active?.distanceMeters ?: 0, safetyMarginMinutes = active?.safetyMarginMinutes ?: 0,
            transportMode = active?.transportMode, riskScore = active?.riskScore ?: 0, riskLevel = active?.riskLevel,
            escortStartedAt = 0L, completionSummary = summary.value, connectivityLost = false, startStage = null,
            completionInProgress = false, latitude = 48.8566, longitude = 2.3522, gpsAvailable = true,
            centerConnected = true, buttonAddress = null, buttonLastDetectedAt = 0L,
            onStartEscort = { drafts += it }, onCompleteEscort = onComplete, onDismissCompletion = onDismiss,
            onSearchAddress = { query, lat, lng -> api.searchAddresses(query, lat, lng) },
            favorites = favorites.value, onFavoriteSave = onFavoriteSave, onFavoriteDelete = {}, onSosClick = {},
            apiBaseUrlProvider = { null }, isSelected = true,
            onEscortNavigationLoad = { id -> navigationLoads += id; api.fetchEscortNavigation(token, id) },
            showChatShortcut = false, onChatOpen = {},
        )
    }

    private fun idle() {
        composeRule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        composeRule.waitForIdle()
    }

    private fun click(text: String) {
        composeRule.onNodeWithText(text).performScrollTo().performClick()
        idle()
    }

    private fun pickSuggestion(typed: String, label: String) {
        composeRule.onNodeWithText("Adresse de destination").performScrollTo().performTextInput(typed)
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        click(label)
    }

    @Test
    fun emptyDestinationIsRefusedThenAPickedSuggestionStartsWithItsPlaceAndMargin() {
        showTab()
        idle()
        click("Démarrer le retour sécurisé")
        assertTrue(drafts.isEmpty())

        pickSuggestion("gare lyon", "Gare de Lyon, Place Louis-Armand, 75012 Paris")
        composeRule.onNodeWithText("Nom du lieu").performScrollTo().performTextInput("Train")
        composeRule.onNodeWithText("10").performScrollTo().performTextReplacement("25")
        click("Démarrer le retour sécurisé")
        val draft = drafts.single()
        assertEquals("CUSTOM", draft.destinationType)
        assertEquals("Train", draft.destinationLabel)
        assertEquals("Gare de Lyon, Place Louis-Armand, 75012 Paris", draft.destinationAddress)
        assertEquals(48.844945, draft.destinationLat, 1e-9)
        assertEquals(2.373481, draft.destinationLng, 1e-9)
        assertEquals(25, draft.safetyMarginMinutes)
    }

    @Test
    fun savedFavouriteIsOfferedAgainFromTheStoreAndStartsAsFavourite() {
        AndroidKeyStoreProvider.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        showTab(onFavoriteSave = { favorite ->
            SecureDeviceStore(context).escortFavoriteAddresses = encodeEscortFavorites(listOf(favorite))
        })
        idle()
        pickSuggestion("tour eiffel", "Tour Eiffel, 5 Avenue Anatole France, 75007 Paris")
        composeRule.onNodeWithText("Nom du lieu").performScrollTo().performTextInput("Bureau")
        click("Enregistrer en favori")

        // What the store holds, read back by a fresh store, is offered as a favourite.
        composeRule.runOnIdle { favorites.value = parseEscortFavorites(SecureDeviceStore(context).escortFavoriteAddresses) }
        idle()
        composeRule.onNodeWithText("Nom du lieu").performScrollTo().performTextReplacement("")
        composeRule.onNodeWithText("Adresse de destination").performScrollTo().performTextReplacement("")
        click("Bureau")
        click("Démarrer le retour sécurisé")
        val draft = drafts.single()
        assertEquals("FAVORITE", draft.destinationType)
        assertEquals("Bureau", draft.destinationLabel)
        assertEquals(48.858222, draft.destinationLat, 1e-9)
        assertEquals(2.2945, draft.destinationLng, 1e-9)
    }

    @Test
    fun vigilanceOfThirtyMinutesStartsAVigilanceDraftWhereThePhoneIs() {
        showTab()
        idle()
        click("Lancer une vigilance")
        composeRule.onNodeWithText("Durée (minutes)").performTextInput("30")
        composeRule.onNodeWithText("Démarrer").performClick()
        idle()
        val draft = drafts.single()
        assertEquals("VIGILANCE", draft.destinationType)
        assertEquals(30, draft.estimatedDurationMinutes)
        assertEquals(48.8566, draft.destinationLat, 1e-9)
        assertEquals(2.3522, draft.destinationLng, 1e-9)
        composeRule.onNodeWithText("Durée (minutes)").assertDoesNotExist()
    }

    @Test
    fun activeEscortCardShowsDeadlineAndOpensNavigationWithTheBackendRoute() {
        escort.value = runBlocking {
            api.startEscort(token, deviceId, "CUSTOM", "Gare du Nord", "18 Rue de Dunkerque", 48.880931, 2.355323,
                48.8566, 2.3522, 6f, "RELIABLE", 70, "WIFI", 14, estimatedDurationMinutes = 20, safetyMarginMinutes = 10)
        }
        val loads = mutableListOf<String>()
        showTab(navigationLoads = loads)
        idle()
        val hour = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        composeRule.onNodeWithText("Gare du Nord").assertExists()
        composeRule.onNodeWithText("Heure limite : ${hour.format(Instant.parse(escort.value!!.safetyDeadlineAt))}").assertExists()

        click("Ouvrir la navigation")
        composeRule.waitUntil(10_000) { loads.isNotEmpty() }
        idle()
        assertEquals(escort.value!!.escortSessionId, loads.first())
        val host = composeRule.activity.window.decorView.find(EscortMapHost::class.java)!!
        var map: MapLibreMap? = null
        host.find(MapView::class.java)!!.getMapAsync { map = it }
        composeRule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            map?.style?.getSourceAs<GeoJsonSource>("escort-route")?.geoJson?.contains("LineString") == true
        }
        // The stand-in's route: a straight line from the start to the destination in ten steps.
        val route = JSONObject(map!!.style!!.getSourceAs<GeoJsonSource>("escort-route")!!.geoJson!!)
        assertEquals(11, route.getJSONObject("geometry").getJSONArray("coordinates").length())
    }

    @Test
    fun completionTakesTheRightCodeRefusesAWrongOneAndShowsTheSummaryUntilDismissed() {
        escort.value = runBlocking {
            api.startEscort(token, deviceId, "HOME", "Maison", null, 48.86, 2.35, 48.8566, 2.3522,
                6f, "RELIABLE", 70, "WIFI", 14)
        }
        val codes = mutableListOf<String>()
        var dismissed = false
        showTab(onComplete = { code -> codes += code; code == "24681357" }, onDismiss = { dismissed = true })
        idle()
        composeRule.onNodeWithText("Code de sécurité").performScrollTo().performTextInput("11112222")
        click("Je suis arrivé")
        composeRule.onNodeWithText("Code incorrect").assertExists()
        composeRule.onNodeWithText("Code de sécurité").performScrollTo().performTextInput("24681357")
        click("Je suis arrivé")
        assertEquals(listOf("11112222", "24681357"), codes)
        composeRule.onNodeWithText("Code incorrect").assertDoesNotExist()

        val arrivedAt = Instant.parse("2025-03-04T20:30:00Z")
        composeRule.runOnIdle {
            escort.value = null
            summary.value = EscortCompletionSummary("HOME", "Maison", "", 1_260, 800, arrivedAt.toEpochMilli())
        }
        idle()
        composeRule.onNodeWithText("Escorte terminée").assertExists()
        composeRule.onNodeWithText(escortCompletionMessage(arrivedAt, destinationType = "HOME")).assertExists()
        click("Fermer")
        assertTrue(dismissed)
        assertNull(escort.value)
    }

    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).find(type)?.let { return it }
        return null
    }
}
