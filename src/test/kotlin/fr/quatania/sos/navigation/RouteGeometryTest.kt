/*
 * Checks RouteGeometry's progress along a route of NavPoints, the precision-6 polyline decoder,
 * and EscortNavigationData.parse on a JSON payload. The progress method turns a position into four
 * values: the remaining distance, the next turn and the distance to it, and the distance off the
 * route. Each test checks these against navDistance sums with a 1.0 tolerance.
 */
package fr.quatania.sos.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.json.JSONObject

@RunWith(RobolectricTestRunner::class)
class RouteGeometryTest {
    // About 300 m north, then about 200 m west: a left turn at the corner.
    private val start = NavPoint(48.8566, 2.3522)
    private val corner = NavPoint(48.8593, 2.3522)
    private val end = NavPoint(48.8593, 2.3495)

    @Test
    fun progressOnRouteWithLeftTurn() {
        // The position lies on the first leg, between start and corner. So the next turn is the
        // corner, and the remaining distance is the route total minus what was covered from start.
        val progress = RouteGeometry(listOf(start, corner, end)).progress(NavPoint(48.8570, 2.3522))
        assertNotNull(progress)
        progress!!
        val total = navDistance(start, corner) + navDistance(corner, end)
        assertEquals(total - navDistance(start, NavPoint(48.8570, 2.3522)), progress.remaining, 1.0)
        assertEquals("left", progress.turn)
        assertEquals(navDistance(NavPoint(48.8570, 2.3522), corner), progress.turnDistance!!, 1.0)
        // The position sits exactly on the segment, so offRoute should come out near zero. The 0.5
        // margin allows for rounding in the distance math.
        assertEquals(0.0, progress.offRoute, 0.5)
    }

    @Test
    fun noProgressForInvalidPositionOrShortRoute() {
        // A NaN latitude yields null instead of a progress full of NaN distances, even though the
        // route has a usable segment.
        assertNull(RouteGeometry(listOf(start, corner)).progress(NavPoint(Double.NaN, 2.0)))
        // A single point gives no segment to project onto, so progress returns null.
        assertNull(RouteGeometry(listOf(start)).progress(start))
    }

    @Test
    fun polylineRoundTripAndCircleZone() {
        // Encoded at precision 6: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
        val route = decodePolyline6("_izlhA~rlgdF_{geC~ywl@_kwzCn`{nI")
        // Three encoded pairs decode to three points. Checking the last point tests the running
        // sum of deltas across every pair.
        assertEquals(3, route.size)
        assertEquals(43.252, route[2].lat, 1e-9)
        assertEquals(-126.453, route[2].lng, 1e-9)
        val data = EscortNavigationData.parse(JSONObject()
            .put("event_id", "ev-1")
            .put("escort", JSONObject().put("route_polyline", "_izlhA~rlgdF_{geC~ywl@_kwzCn`{nI"))
            .put("zones", org.json.JSONArray()
                .put(JSONObject().put("id", "z1").put("kind", "vigilance").put("label", "Gare")
                    .put("lat", 48.85).put("lng", 2.35).put("radius_meters", 100.0))
                .put(JSONObject().put("id", "z2").put("kind", "other").put("lat", 48.85).put("lng", 2.35)
                    .put("radius_meters", 100.0))))
        assertEquals(3, data.route.size)
        // Only the zone of kind vigilance survives parsing; the entry of kind other is dropped.
        assertEquals(listOf("z1"), data.zones.map { it.id })
        // mapOverlays renders the kept vigilance zones as a GeoJSON string, and the single kept
        // zone yields exactly one feature.
        assertEquals(1, JSONObject(data.mapOverlays.vigilanceGeoJson).getJSONArray("features").length())
    }
}
