/*
 * Spherical helpers for NavPoint routes: haversine distance in meters, initial bearing in degrees,
 * signed bearing difference, and decoding of six-decimal encoded paths into validated point lists.
 */
package fr.quatania.sos.navigation

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal const val EARTH_RADIUS_METERS = 6_371_008.8
fun navDistance(a: NavPoint, b: NavPoint): Double {
    val lat = Math.toRadians(b.lat - a.lat); val lng = Math.toRadians(b.lng - a.lng)
    val h = sin(lat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(lng / 2).pow(2)
    // Clamping stops rounding from pushing h just outside [0,1], where asin would return NaN.
    return EARTH_RADIUS_METERS * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}
fun navBearing(a: NavPoint, b: NavPoint): Double {
    val lat1 = Math.toRadians(a.lat); val lat2 = Math.toRadians(b.lat)
    val delta = Math.toRadians(b.lng - a.lng)
    return (Math.toDegrees(atan2(sin(delta) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(delta))) + 360) % 360
}
/**
 * Gives the signed turn from a to b. For a=350 and b=10: (10-350+540)%360-180 = 200-180 = 20.
 */
fun bearingDelta(a: Double, b: Double) = (b - a + 540) % 360 - 180

/** Decodes encoded polyline points at precision 6. Invalid or excessive input returns empty. */
fun decodePolyline6(encoded: String?): List<NavPoint> {
    if (encoded.isNullOrBlank() || encoded.length > 400_000) return emptyList()
    var index = 0; var lat = 0L; var lng = 0L; val out = ArrayList<NavPoint>()
    fun next(): Long? {
        var result = 0L; var shift = 0
        // A shift limit of 30 caps each value at seven 5-bit chunks. A longer run returns null.
        while (index < encoded.length && shift <= 30) {
            val b = encoded[index++].code - 63
            if (b !in 0..63) return null
            result = result or ((b and 31).toLong() shl shift)
            // Zigzag decoding maps odd raw values to negatives: a raw value of 3 gives 3 shr 1 =
            // 1, and inv() turns that into -2.
            if (b < 32) return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
            shift += 5
        }
        return null
    }
    while (index < encoded.length) {
        // Each decoded value is a delta added to the previous coordinate. Any malformed chunk
        // discards the whole input.
        lat += next() ?: return emptyList(); lng += next() ?: return emptyList()
        val point = NavPoint(lat / 1_000_000.0, lng / 1_000_000.0)
        if (!point.valid() || out.size >= 20_000) return emptyList()
        // Consecutive duplicate points are dropped, so a path that collapses to fewer than two
        // points returns empty.
        if (out.lastOrNull() != point) out.add(point)
    }
    return out.takeIf { it.size >= 2 }.orEmpty()
}
