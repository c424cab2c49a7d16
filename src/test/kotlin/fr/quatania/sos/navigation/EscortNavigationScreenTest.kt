/*
 * Renders the escort navigation screen and the destination picker map in Compose under Robolectric
 * and checks both the visible text and the MapLibre map behind it. A fixed backend navigation
 * answer is built as JSON, with the route encoded by a local polyline6 encoder and zones as a
 * circle and a GeoJSON polygon, and the screen loads it through EscortNavigationData.parse.
 * Helpers let each check wait for Compose and the main looper, find views inside the window, and
 * obtain the map from its MapView. The remaining checks cover opening and closing the full-screen
 * map dialog and reading back the point tapped on the picker map.
 */
package fr.quatania.sos.navigation

import android.content.ComponentName
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.math.roundToLong

@RunWith(RobolectricTestRunner::class)
class EscortNavigationScreenTest {
    private val composeRule = createAndroidComposeRule(ComponentActivity::class.java)

    // The app's manifest declares no ComponentActivity: it is registered for the test run only.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // This rule wraps composeRule, so the activity is registered in the package manager
            // before composeRule launches it.
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<android.app.Application>()
                shadowOf(context.packageManager)
                    .addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }).around(composeRule)

    // About 300 m north, then about 200 m west: a left turn at the corner.
    private val start = NavPoint(48.8566, 2.3522)
    private val corner = NavPoint(48.8593, 2.3522)
    private val end = NavPoint(48.8593, 2.3495)
    /**
     * The position is on the first leg, south of the corner, so the next instruction is the
     * corner's left turn and the remaining distance runs through the corner.
     */
    private val position = NavPoint(48.8570, 2.3522)

    /** The backend's navigation answer: the route as a polyline6, a safe circle and a vigilance polygon. */
    private val navigationJson = JSONObject()
        .put("event_id", "evt-42")
        .put("escort", JSONObject()
            .put("route_polyline", polyline6(listOf(start, corner, end)))
            .put("route", JSONObject().put("route_profile", "foot")))
        .put("zones", JSONArray()
            .put(JSONObject().put("id", "z-safe").put("kind", "safe").put("label", "Pharmacie de garde")
                .put("lat", end.lat).put("lng", end.lng).put("radius_meters", 120))
            .put(JSONObject().put("id", "z-vig").put("kind", "vigilance").put("label", "Parc fermé la nuit")
                .put("geometry", JSONObject().put("type", "Polygon").put("coordinates", JSONArray().put(JSONArray()
                    .put(JSONArray().put(2.3530).put(48.8575)).put(JSONArray().put(2.3540).put(48.8575))
                    .put(JSONArray().put(2.3540).put(48.8585)).put(JSONArray().put(2.3530).put(48.8575)))))))
        .toString()

    /**
     * Encodes points with six-decimal precision as successive deltas; for example the step from
     * start to corner is a latitude delta of 2700, which encodes to "wgD".
     */
    private fun polyline6(points: List<NavPoint>): String {
        val out = StringBuilder()
        var lastLat = 0L
        var lastLng = 0L
        fun put(delta: Long) {
            // Zigzag sign folding: 2700 becomes 5400, while -2700 becomes 5399, so the low bit
            // marks negatives.
            var value = if (delta < 0) (delta shl 1).inv() else delta shl 1
            // Emits 5-bit groups from the lowest up, with 0x20 set on all but the last and 63
            // added to each; 5400 gives 24, 8 and 5, written as 'w', 'g', 'D'.
            while (value >= 0x20) { out.append(((0x20 or (value and 0x1f).toInt()) + 63).toChar()); value = value shr 5 }
            out.append((value.toInt() + 63).toChar())
        }
        points.forEach {
            val lat = (it.lat * 1e6).roundToLong(); val lng = (it.lng * 1e6).roundToLong()
            // Deltas are taken from the previous point, and from zero for the first one.
            put(lat - lastLat); put(lng - lastLng); lastLat = lat; lastLng = lng
        }
        return out.toString()
    }

    /**
     * The loader returns the fixed JSON, so the map's route and zones come from navigationJson.
     */
    private fun showScreen() = composeRule.setContent {
        EscortNavigationScreen(
            sessionId = "esc-7", destinationType = "HOME", destinationLabel = "Maison",
            destination = end, estimatedArrivalAt = null, distanceMeters = 500, safetyMarginMinutes = 10,
            riskScore = 12, riskLevel = "NORMAL", nowMillis = 0L, connectivityLost = false,
            centerConnected = true, completionInProgress = false, position = position, gpsAvailable = true,
            visible = true, loader = { EscortNavigationData.parse(JSONObject(navigationJson)) },
            showChat = false, onChat = {}, onPanic = {}, onFinish = {},
        )
    }

    /**
     * The second wait covers any recomposition caused by tasks the looper has just run.
     */
    private fun idle() {
        composeRule.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        composeRule.waitForIdle()
    }

    /**
     * Depth-first search that returns the first match, including the view itself.
     */
    private fun <T : View> View.find(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this is ViewGroup) for (index in 0 until childCount) getChildAt(index).find(type)?.let { return it }
        return null
    }

    /**
     * The map arrives through a callback posted to the main looper, so the looper is idled before
     * it is read; map!! throws if it never came.
     */
    private fun mapIn(view: MapView): MapLibreMap {
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    @Test
    fun screenShowsNextTurnAndRemainingDistanceAndMapHoldsRouteAndZones() {
        showScreen()
        idle()
        // Expected texts use the same distance helpers as the screen, so the test does not depend
        // on their rounding.
        composeRule.onNodeWithText("Dans ${formatDistance(navDistance(position, corner))}").assertExists()
        composeRule.onNodeWithText("Virage à gauche").assertExists()
        val remaining = formatDistance(navDistance(position, corner) + navDistance(corner, end))
        assertTrue(composeRule.onAllNodesWithText(remaining).fetchSemanticsNodes().isNotEmpty())

        // The map host is a classic View inside the Compose window, so it is found by walking the
        // decor view.
        val host = composeRule.activity.window.decorView.find(EscortMapHost::class.java)!!
        val style = mapIn(host.find(MapView::class.java)!!).style!!
        assertEquals("asset://navigation/style.json", style.uri)
        val route = JSONObject(style.getSourceAs<GeoJsonSource>("escort-route")!!.geoJson!!)
        // Three coordinates: the start, corner and end decoded from the polyline.
        assertEquals(3, route.getJSONObject("geometry").getJSONArray("coordinates").length())
        val safe = JSONObject(style.getSourceAs<GeoJsonSource>("escort-safe")!!.geoJson!!).getJSONArray("features")
        val vigilance = JSONObject(style.getSourceAs<GeoJsonSource>("escort-vigilance")!!.geoJson!!).getJSONArray("features")
        assertEquals("Pharmacie de garde", safe.getJSONObject(0).getJSONObject("properties").getString("label"))
        assertEquals("Parc fermé la nuit", vigilance.getJSONObject(0).getJSONObject("properties").getString("label"))
        // The overlays sit below the style's first label layer, the destination marker on top.
        val layerIds = style.layers.map { it.id }
        assertTrue(layerIds.indexOf("escort-route-blue") < layerIds.indexOf("road-label"))
        // The ring layer draws from the destination marker's source.
        assertEquals("escort-destination", style.layers.first { it.id == "escort-destination-ring" }.sourceId)
    }

    @Test
    fun fullScreenOpensAndBackClosesIt() {
        showScreen()
        idle()
        // The button opens the full-screen map in a dialog, whose content includes the text
        // checked next.
        composeRule.onNodeWithContentDescription("Agrandir la carte en plein écran").performClick()
        idle()
        composeRule.onNodeWithText("Régler le code").assertExists()

        // Back is sent to the dialog on the UI thread, since that is where the dialog handles it.
        composeRule.runOnUiThread { ShadowDialog.getLatestDialog().onBackPressed() }
        idle()
        composeRule.onNodeWithText("Régler le code").assertDoesNotExist()
        composeRule.onNodeWithContentDescription("Agrandir la carte en plein écran").assertExists()
    }

    @Test
    fun tappingTheDestinationMapReportsTheTappedPoint() {
        var picked: Pair<Double, Double>? = null
        composeRule.setContent {
            EscortDestinationMap(
                initialCenter = LatLng(43.9493, 4.8055), destination = null, editable = true,
                onPointSelected = { lat, lng -> picked = lat to lng }, modifier = Modifier.size(300.dp),
            )
        }
        idle()
        val mapView = composeRule.activity.window.decorView.find(MapView::class.java)!!
        // Tapping the centre of the view hits the camera target, which is the initial centre.
        val x = mapView.width / 2f
        val y = mapView.height / 2f
        composeRule.runOnUiThread {
            // A down and an up at the same point 50 ms apart form a tap.
            mapView.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0))
            mapView.dispatchTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, x, y, 0))
        }
        // The centre of the map is the camera's target, the initial centre.
        assertEquals(43.9493, picked!!.first, 1e-6)
        assertEquals(4.8055, picked!!.second, 1e-6)
    }
}
