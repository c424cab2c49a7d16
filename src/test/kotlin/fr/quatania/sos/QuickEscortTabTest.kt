package fr.quatania.sos

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import fr.quatania.sos.navigation.EscortMapHost
import fr.quatania.sos.navigation.NavPoint
import fr.quatania.sos.navigation.RouteGeometry
import fr.quatania.sos.navigation.formatDistance
import fr.quatania.sos.stubs.backend.Escort
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The escort tab driven from the app's start, against the backend stand-in (address search, escorts, navigation). */
@RunWith(RobolectricTestRunner::class)
class QuickEscortTabTest {
    @get:Rule
    val app = AppRule()
    private val compose get() = app.compose
    /**
     * The main looper's shadow, used to advance time and run pending tasks while the tests poll.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val application get() = app.context as Application
    private val gareDeLyon = "Gare de Lyon, Place Louis-Armand, 75012 Paris"
    /**
     * Set by escortTab; click and the waits read it, so escortTab must run first in each test.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * Runs before each test, so every launch already finds the permissions, an enabled GPS
     * provider and a last position.
     */
    @Before
    fun phone() {
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(application.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        gps()
    }

    /**
     * MobileInteractionBus is shared across tests, so its listeners are cleared here and none
     * carries over to the next test.
     */
    @After
    fun stop() {
        MobileInteractionBus.siaFallbackListener = null
        MobileInteractionBus.safeeCaseListener = null
    }

    /** A fresh GPS position where the phone is. */
    private fun gps(at: NavPoint = NavPoint(48.8566, 2.3522)) = shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.lat
            longitude = at.lng
            accuracy = 6f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )

    /** The app started (and activated the first time), with a position, on its escort tab. */
    private fun escortTab(activate: Boolean = true): ActivityScenario<MainActivity> {
        // Pass activate = false for a second launch, when the first one has already activated the
        // app.
        scenario = if (activate) app.launchActivated() else app.launch()
        // osmdroid's destination picker would fetch map tiles: each map view is kept off the network before it draws.
        app.activity(scenario) { activity ->
            val root = activity.window.decorView
            // Runs before every draw, so map views added later, such as those in the destination
            // picker, are also switched off the network. Returning true lets the draw go ahead.
            root.viewTreeObserver.addOnPreDrawListener {
                root.all(org.osmdroid.views.MapView::class.java).forEach { it.setUseDataConnection(false) }
                true
            }
        }
        gps()
        // The tab is opened only once the activity has a latitude from the simulated fix.
        app.waitUntil { app.activity(scenario) { it.currentLatitude != null } }
        app.openTab(MainAppTab.ESCORT)
        return scenario
    }

    /** The home page beside it shows the escort too: texts are looked for on the escort page. */
    private fun onEscortPage(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("page-ESCORT")))

    /**
     * Counts matches on any page, unlike onEscortPage.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Clicks [text] once the snackbars queued in front of the page's lower edge, if any, are dismissed. */
    private fun click(text: String) {
        // dismiss() through ?. gives Unit when a snackbar was showing and null when none was. The
        // loop therefore repeats, waiting for idle each time so that the next queued snackbar can
        // appear, until none is left.
        while (app.activity(scenario) { it.snackbarHostState.currentSnackbarData?.dismiss() } != null) compose.waitForIdle()
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performScrollTo().performTextInput(text)

    private fun escorts(): List<Escort> = synchronized(app.backend.lock) { app.backend.escorts.values.toList() }

    /** Types an address, picks the backend's suggestion [pick], names the place and starts. */
    private fun startTo(typed: String, pick: String, label: String, margin: String? = null) {
        type("Adresse de destination", typed)
        app.waitUntil { shown(pick) }
        click(pick)
        type("Nom du lieu", label)
        // The margin field is found by its current text "10" and replaced, so this lookup only
        // works while that value is still shown.
        margin?.let { compose.onNodeWithText("10").performScrollTo().performTextReplacement(it) }
        // A fresh fix just before the start, so the start does not use the older position.
        gps()
        click("Démarrer le retour sécurisé")
        app.waitUntil { app.activity(scenario) { it.activeEscortId } != null }
    }

    @Test
    fun pickedSuggestionStartsTheEscortShownOnItsCardWhileTheServiceSendsHeartbeats() {
        escortTab()
        startTo("gare lyon", gareDeLyon, "Train", margin = "25")

        // single() also asserts that exactly one escort was created.
        val escort = escorts().single()
        assertEquals("Train", escort.start.getString("destination_label"))
        assertEquals(gareDeLyon, escort.start.getString("destination_address"))
        assertEquals(48.844945, escort.start.getDouble("destination_lat"), 1e-9)
        assertEquals(2.373481, escort.start.getDouble("destination_lng"), 1e-9)
        assertEquals(25, escort.start.getInt("safety_margin_minutes"))
        // Formatted in the device zone, as the card shows it. The card must show the backend's
        // deadline in this form.
        val hour = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        onEscortPage("Train").assertExists()
        onEscortPage("Heure limite : ${hour.format(escort.deadline)}").assertExists()

        // The service gets the intent the app started it with.
        val intent = app.startedService(SosForegroundService.ACTION_START_ESCORT)
        assertEquals(escort.id, intent.getStringExtra("escort_session_id"))
        val deviceId = app.activity(scenario) { it.store.deviceId!! }
        // Heartbeats are the positions for this device that carry a "gps_valid" field.
        val heartbeats = { app.backend.positionsOf(deviceId).count { it.has("gps_valid") } }
        app.runService(intent)
        // Waits at most 15 seconds of wall time for two heartbeats. Each pass advances the main
        // looper by one second and sleeps 20 ms, so work on other threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (heartbeats() < 2) {
            check(System.currentTimeMillis() < end) { "no heartbeats" }
            looper.idleFor(1, TimeUnit.SECONDS)
            Thread.sleep(20)
        }
    }

    @Test
    fun emptyDestinationIsNotStarted() {
        escortTab()
        click("Démarrer le retour sécurisé")
        compose.waitForIdle()
        assertNull(app.activity(scenario) { it.escortStartStage })
        assertTrue(escorts().isEmpty())
    }

    @Test
    fun savedFavouriteIsOfferedAgainAfterRestart() {
        // use closes this first scenario, so the launch below is a real restart and the favourite
        // must come from storage.
        escortTab().use {
            type("Adresse de destination", "tour eiffel")
            app.waitUntil { shown("Tour Eiffel, 5 Avenue Anatole France, 75007 Paris") }
            click("Tour Eiffel, 5 Avenue Anatole France, 75007 Paris")
            type("Nom du lieu", "Bureau")
            click("Enregistrer en favori")
            app.waitUntil { app.activity(it) { a -> a.escortFavorites.isNotEmpty() } }
        }
        escortTab(activate = false)
        // The saved favourite is offered under the name given to it.
        click("Bureau")
        gps()
        click("Démarrer le retour sécurisé")
        app.waitUntil { app.activity(scenario) { it.activeEscortId } != null }
        val start = escorts().single().start
        // Starting from a favourite sends "FAVORITE" as the destination type, with the saved label
        // and coordinates.
        assertEquals("FAVORITE", start.getString("destination_type"))
        assertEquals("Bureau", start.getString("destination_label"))
        assertEquals(48.858222, start.getDouble("destination_lat"), 1e-9)
    }

    @Test
    fun vigilanceOfThirtyMinutesStartsAVigilanceEscort() {
        escortTab()
        click("Lancer une vigilance")
        compose.onNodeWithText("Durée (minutes)").performTextInput("30")
        gps()
        compose.onNodeWithText("Démarrer").performClick()
        app.waitUntil { app.activity(scenario) { it.activeEscortId } != null }
        val start = escorts().single().start
        assertEquals("VIGILANCE", start.getString("destination_type"))
        // The typed duration is sent as the estimated duration of a "VIGILANCE" escort.
        assertEquals(30, start.getInt("estimated_duration_minutes"))
        onEscortPage("Vigilance active").assertExists()
    }

    @Test
    fun navigationOpensFromTheCardWithTheBackendRouteAndFollowsThePhone() {
        escortTab()
        startTo("gare du nord", "Gare du Nord, 18 Rue de Dunkerque, 75010 Paris", "Nord")
        click("Ouvrir la navigation")
        var host: EscortMapHost? = null
        // Polls the view tree until the navigation screen has attached its EscortMapHost.
        app.waitUntil { host = app.activity(scenario) { it.window.decorView.all(EscortMapHost::class.java).firstOrNull() }; host != null }
        var map: MapLibreMap? = null
        host!!.all(MapView::class.java).single().getMapAsync { map = it }
        // Runs the looper on each poll, so map callbacks can fire, until the route source holds a
        // LineString.
        app.waitUntil { looper.idle(); map?.style?.getSourceAs<GeoJsonSource>("escort-route")?.geoJson?.contains("LineString") == true }
        // The stand-in's route: a straight line from the start to the destination in ten steps.
        val route = JSONObject(map!!.style!!.getSourceAs<GeoJsonSource>("escort-route")!!.geoJson!!)
        val coordinates = route.getJSONObject("geometry").getJSONArray("coordinates")
        // Ten steps give eleven points, the start included.
        assertEquals(11, coordinates.length())
        // The phone moves along the route twice: the screen shows each new remaining distance while it stays open.
        val points = (0 until 11).map { NavPoint(coordinates.getJSONArray(it).getDouble(1), coordinates.getJSONArray(it).getDouble(0)) }
        listOf(3, 6).forEach { step ->
            val remaining = formatDistance(RouteGeometry(points).progress(points[step])!!.remaining)
            assertTrue(remaining, !shown(remaining))
            looper.idleFor(1, TimeUnit.SECONDS)
            gps(points[step])
            app.waitUntil { shown(remaining) }
        }
    }

    @Test
    fun completionRefusesAWrongCodeThenClosesTheEscortAndShowsTheSummaryUntilDismissed() {
        escortTab()
        startTo("gare lyon", gareDeLyon, "Train")
        type("Code de sécurité", "1111")
        click("Je suis arrivé")
        compose.onNodeWithText("Code incorrect").assertExists()
        assertEquals("ACTIVE", synchronized(app.backend.lock) { escorts().single().status })

        // The phone's own security code (the store's default).
        type("Code de sécurité", "2580")
        click("Je suis arrivé")
        app.waitUntil { app.activity(scenario) { it.escortCompletionSummary } != null }
        assertEquals("CLOSED", synchronized(app.backend.lock) { escorts().single().status })
        val summary = app.activity(scenario) { it.escortCompletionSummary!! }
        // Recomputed from the summary with the app's own function, so it is the exact text the
        // screen must show.
        val message = escortCompletionMessage(Instant.ofEpochMilli(summary.arrivedAt), destinationType = summary.destinationType)
        compose.onNodeWithText(message).assertExists()
        click("Fermer")
        // Once "Fermer" is clicked the message is gone.
        compose.onNodeWithText(message).assertDoesNotExist()
    }

    /**
     * Depth-first walk of a view tree that returns every view of the given type, this view
     * included.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> = when {
        type.isInstance(this) -> listOf(type.cast(this)!!)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).all(type) }
        else -> emptyList()
    }
}
