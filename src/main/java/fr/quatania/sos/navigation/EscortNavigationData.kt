/*
 * Parses an escort's route and zones from a server JSON object, with hard limits on zone count,
 * zone kinds, circle radius, geometry size and total coordinate count. A zone arrives either as a
 * polygon geometry or as a centre and radius, which is turned into a 49-point polygon. Each zone's
 * coordinates are checked recursively against one coordinate budget shared by all zones, and a
 * zone that would exceed it is dropped. The map's GeoJSON strings are built lazily, and parse
 * forces that build so the map view reads ready strings.
 */
package fr.quatania.sos.navigation

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The navigation of an escort: its route and zones.
 */
data class EscortNavigationData(
    val eventId: String,
    val route: List<NavPoint>,
    val zones: List<NavZone>,
    val routeProfile: String?,
    val zonesTruncated: Boolean = false,
) {
    // GeoJSON for the map display, built on first access.
    internal val mapOverlays: NavMapOverlays by lazy {
        // A LineString of the route in longitude, latitude order.
        fun lineFeature(): JSONObject {
            val coordinates = JSONArray()
            route.forEach { coordinates.put(JSONArray().put(it.lng).put(it.lat)) }
            return JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject()
                    .put("type", "LineString")
                    .put("coordinates", coordinates))
                .put("properties", JSONObject())
        }
        fun collection(features: JSONArray): String = JSONObject()
            .put("type", "FeatureCollection")
            .put("features", features)
            .toString()

        val routeFeature = lineFeature()
        val safeZones = JSONArray()
        val vigilanceZones = JSONArray()
        zones.forEach { zone ->
            val feature = JSONObject()
                .put("type", "Feature")
                .put("geometry", JSONObject(zone.geometry))
                .put("properties", JSONObject()
                    .put("label", zone.label)
                    .put("kind", zone.kind))
            // Zones of kind safe and aid both go to the safe collection.
            if (zone.kind == "vigilance") vigilanceZones.put(feature) else safeZones.put(feature)
        }
        // A LineString needs at least two positions, so a shorter route is drawn as an empty
        // collection.
        NavMapOverlays(
            routeGeoJson = if (route.size < 2) collection(JSONArray()) else routeFeature.toString(),
            safeZonesGeoJson = collection(safeZones),
            vigilanceGeoJson = collection(vigilanceZones),
        )
    }

    companion object {
        fun parse(json: JSONObject): EscortNavigationData {
            val escort = json.optJSONObject("escort")
            val snapshot = escort?.optJSONObject("route")
            // On Android, optString returns the text "null" for a JSON null, which is treated here
            // as no route.
            val encodedRoute = escort?.optString("route_polyline")?.takeIf { it != "null" }
            val zonesJson = json.optJSONArray("zones")
            // At most 60,000 coordinate positions across all zones, and at most 300 zone entries
            // are read.
            var coordinateBudget = 60_000
            val zones = (0 until minOf(zonesJson?.length() ?: 0, 300)).mapNotNull { index ->
                val item = zonesJson?.optJSONObject(index) ?: return@mapNotNull null
                val kind = item.optString("kind")
                if (kind !in setOf("safe", "aid", "vigilance")) return@mapNotNull null
                val geometry = item.optJSONObject("geometry") ?: run {
                    // Approximates the circle given by centre and radius as a closed polygon.
                    val point = NavPoint(item.optDouble("lat"), item.optDouble("lng"))
                    val radius = item.optDouble("radius_meters")
                    // A non-finite radius or one outside 1 to 50,000 drops the zone.
                    if (!point.valid() || radius.isInfinite() || radius.isNaN() || radius !in 1.0..50_000.0) {
                        return@mapNotNull null
                    }
                    JSONArray().apply {
                        // Steps 0 through 48 give 49 points, and the last equals the first, which
                        // closes the ring as GeoJSON requires.
                        for (step in 0..48) {
                            val angle = step * 2.0 * Math.PI / 48.0
                            val lat = point.lat + Math.toDegrees(radius / EARTH_RADIUS_METERS * cos(angle))
                            // Longitude offsets are divided by the cosine of the latitude, because
                            // meridians converge away from the equator. At step 12 the angle is
                            // π/2, so only the longitude moves.
                            val lng = point.lng + Math.toDegrees(
                                radius / EARTH_RADIUS_METERS * sin(angle) / cos(Math.toRadians(point.lat)),
                            )
                            put(JSONArray().put(lng).put(lat))
                        }
                    }.let {
                        JSONObject()
                            .put("type", "Polygon")
                            .put("coordinates", JSONArray().put(it))
                    }
                }
                val geometryText = geometry.toString()
                // Geometries over 1,500,000 characters, or of any type other than Polygon and
                // MultiPolygon, are dropped before their coordinates are walked.
                if (geometryText.length > 1_500_000 ||
                    geometry.optString("type") !in setOf("Polygon", "MultiPolygon")
                ) {
                    return@mapNotNull null
                }
                val coordinates = geometry.optJSONArray("coordinates")
                // Returns the positions used, which are charged to the shared budget; null drops
                // the zone.
                val usedCoordinates = validateCoordinates(coordinates, budget = coordinateBudget)
                    ?: return@mapNotNull null
                coordinateBudget -= usedCoordinates
                NavZone(
                    id = item.optString("id").take(80),
                    kind = kind,
                    label = item.optString("label").take(160),
                    geometry = geometryText,
                )
            }
            return EscortNavigationData(
                eventId = json.getString("event_id"),
                route = decodePolyline6(encodedRoute),
                zones = zones,
                routeProfile = snapshot?.optString("route_profile"),
                zonesTruncated = json.optBoolean("zones_truncated"),
            ).also { it.mapOverlays }
        }

        /**
         * Counts positions in nested coordinate arrays. An array whose first element is not an
         * array is one position, read as longitude then latitude. A Polygon with one 5-position
         * ring nests two levels deep and counts 5. Deeper than 4 levels, an empty array, or an
         * exhausted budget all return null.
         */
        private fun validateCoordinates(array: JSONArray?, budget: Int, depth: Int = 0): Int? {
            if (array == null || array.length() == 0 || depth > 4 || budget < 1) return null
            if (array.optJSONArray(0) == null) {
                if (array.length() < 2 || !NavPoint(array.optDouble(1), array.optDouble(0)).valid()) return null
                return 1
            }
            var total = 0
            for (index in 0 until array.length()) {
                // Each child gets only the budget left after its earlier siblings, and one invalid
                // child rejects the whole array.
                val childCount = validateCoordinates(
                    array.optJSONArray(index),
                    budget - total,
                    depth + 1,
                ) ?: return null
                total += childCount
                if (total > budget) return null
            }
            return total
        }
    }
}
