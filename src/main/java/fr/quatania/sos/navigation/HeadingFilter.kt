/*
 * Smooths compass headings over time. Non-finite values and negative or non-increasing timestamps
 * are rejected, and the first sample, or one arriving after a gap over three seconds, is taken
 * unchanged.
 */
package fr.quatania.sos.navigation

import kotlin.math.exp

internal class HeadingFilter {
    private var heading: Double? = null
    private var timestamp = Long.MIN_VALUE

    fun reset() { heading = null; timestamp = Long.MIN_VALUE }
    fun offer(degrees: Double, atMillis: Long): Double? {
        if (!degrees.isFinite() || atMillis < 0 || atMillis <= timestamp) return null
        val target = normalizeHeading(degrees)
        val previous = heading
        val next = if (previous == null || atMillis - timestamp > 3_000) target
        else {
            // A 140 ms gap gives alpha of about 0.63. Stepping along the shortest arc moves 350
            // toward 10 through 0, not back through 180.
            val alpha = 1.0 - exp(-(atMillis - timestamp).toDouble() / 140.0)
            normalizeHeading(previous + bearingDelta(previous, target) * alpha)
        }
        heading = next; timestamp = atMillis
        return next
    }
}
