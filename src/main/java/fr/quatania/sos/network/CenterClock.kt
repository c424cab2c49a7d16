/*
 * Keeps the newest server-time sample and derives the current time from it, falling back to the
 * device clock when no sample matches.
 */
package fr.quatania.sos.network

import android.os.SystemClock
import kotlin.text.trimEnd

object CenterClock {
    @Volatile private var reference: CenterTimeSample? = null

    @Synchronized
    fun observe(baseUrl: String, dateMillis: Long, start: Long, end: Long) {
        val sample = centerTimeSample(baseUrl, dateMillis, start, end) ?: return
        // Equal or newer samples replace the stored one; the lock keeps the check and the swap
        // together.
        if (sample.receivedAt >= (reference?.receivedAt ?: 0L)) reference = sample
    }

    fun nowMillis(baseUrl: String?): Long {
        // A null or different base URL gets the device wall clock.
        val sample = reference?.takeIf { it.baseUrl == baseUrl?.trimEnd(*charArrayOf()) } ?: return System.currentTimeMillis()
        return sample.at(SystemClock.elapsedRealtime())
    }
}

fun centerTimeSample(baseUrl: String, dateMillis: Long, start: Long, end: Long): CenterTimeSample? {
    val duration = end - start
    if (duration !in 0L..2_000L || dateMillis <= 0L) return null
    // Adds 500 ms and half the round trip, so a 400 ms trip gives dateMillis + 700.
    return CenterTimeSample(baseUrl.trimEnd(*charArrayOf()), dateMillis + 500L + duration / 2L, end)
}
