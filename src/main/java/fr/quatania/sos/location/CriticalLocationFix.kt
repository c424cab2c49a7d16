/*
 * Holds one location reading stamped with the monotonic elapsed-realtime clock, and derives from
 * it an age, a reliability class from classifyGpsReliability and an ordering used to keep the best
 * fix. Each method takes an optional current time, so callers can judge several fixes against one
 * instant.
 */
package fr.quatania.sos.location

import android.os.SystemClock

data class CriticalLocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val speed: Float?,
    val elapsedRealtimeNanos: Long,
) {
    /**
     * A fix stamped later than now clamps to age 0, and integer division truncates, so 1_999_999
     * ns gives 1 ms.
     */
    fun ageMillis(nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos()): Long =
        ((nowElapsedRealtimeNanos - elapsedRealtimeNanos).coerceAtLeast(0L)) / 1_000_000L

    fun reliability(nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos()): GpsReliability =
        classifyGpsReliability(accuracy, ageMillis(nowElapsedRealtimeNanos))

    /** A higher rank is a better fix. Accuracy is compared only between fixes of the same class. */
    fun isBetterThan(other: CriticalLocationFix?, nowElapsedRealtimeNanos: Long = SystemClock.elapsedRealtimeNanos()): Boolean {
        if (other == null) return reliability(nowElapsedRealtimeNanos) != GpsReliability.LOST
        val quality = reliability(nowElapsedRealtimeNanos).rank
        val otherQuality = other.reliability(nowElapsedRealtimeNanos).rank
        if (quality != otherQuality) return quality > otherQuality
        // A missing accuracy counts as Float.MAX_VALUE, so a fix with any reported accuracy beats
        // one without. Equal accuracies fall back to the newer timestamp.
        val accuracyValue = accuracy ?: Float.MAX_VALUE
        val otherAccuracy = other.accuracy ?: Float.MAX_VALUE
        if (accuracyValue != otherAccuracy) return accuracyValue < otherAccuracy
        return elapsedRealtimeNanos > other.elapsedRealtimeNanos
    }
}
