/*
 * Projects the route onto a flat local plane centred on the first point, scaling longitude by the
 * cosine of its latitude, and stores cumulative distances along the route. progress snaps a
 * position to the nearest segment, derives distance travelled and remaining, and looks up to 800 m
 * ahead for the first sharp turn.
 */
package fr.quatania.sos.navigation

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.abs
import kotlin.math.max

class RouteGeometry(val points: List<NavPoint>) {
    private val scale = cos(Math.toRadians(points.firstOrNull()?.lat ?: 0.0))
    private val origin = points.firstOrNull() ?: NavPoint(0.0, 0.0)
    private val xs = points.map { x(it) }
    private val ys = points.map { y(it) }
    private val prefix = DoubleArray(points.size)

    /**
     * prefix[i] is the route distance from the start to point i, and prefix[0] stays 0.
     */
    init { for (i in 1 until points.size) prefix[i] = prefix[i - 1] + navDistance(points[i - 1], points[i]) }

    private fun x(p: NavPoint) = Math.toRadians(bearingDelta(origin.lng, p.lng)) * EARTH_RADIUS_METERS * scale
    private fun y(p: NavPoint) = Math.toRadians(p.lat - origin.lat) * EARTH_RADIUS_METERS

    fun progress(position: NavPoint): NavProgress? {
        if (!position.valid() || points.size < 2) return null
        val px = x(position)
        val py = y(position)
        var best = Double.POSITIVE_INFINITY
        var segment = 0
        var ratio = 0.0
        for (i in 0 until points.lastIndex) {
            val dx = xs[i + 1] - xs[i]
            val dy = ys[i + 1] - ys[i]
            // Fraction along the segment of the closest point, clamped to its ends; the 1e-3 floor
            // keeps repeated points from dividing by zero.
            val t = (((px - xs[i]) * dx + (py - ys[i]) * dy) / max(dx * dx + dy * dy, 1e-3)).coerceIn(0.0, 1.0)
            val d = hypot(px - xs[i] - t * dx, py - ys[i] - t * dy)
            if (d < best) { best = d; segment = i; ratio = t }
        }
        // Example: prefix values 100 and 200 with ratio 0.25 give 125 m travelled.
        val d0 = prefix[segment] + (prefix[segment + 1] - prefix[segment]) * ratio
        val bearing = navBearing(points[segment], points[segment + 1])
        for (i in (segment + 1) until points.lastIndex) {
            val distance = prefix[i] - d0
            if (distance > 800.0) break
            if (distance < 8.0) continue
            var previous = i - 1
            var next = i + 1
            // Step outward until each neighbour lies at least 18 m away or the route ends, so each
            // bearing spans a longer baseline.
            while (previous > 0 && prefix[i] - prefix[previous] < 18.0) previous--
            while (next < points.lastIndex && prefix[next] - prefix[i] < 18.0) next++
            val turn = bearingDelta(navBearing(points[previous], points[i]), navBearing(points[i], points[next]))
            // Only a bearing change of 38 to 145 degrees counts as a turn, and a positive change
            // is reported as right.
            if (abs(turn) in 38.0..145.0) return NavProgress(max(prefix.last() - d0, 0.0), best, bearing, distance, if (turn > 0) "right" else "left")
        }
        return NavProgress(max(prefix.last() - d0, 0.0), best, bearing)
    }
}
