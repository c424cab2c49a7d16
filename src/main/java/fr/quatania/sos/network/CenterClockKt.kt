@file:JvmName("CenterClockKt")

package fr.quatania.sos.network

import kotlin.text.trimEnd

fun centerTimeSample(baseUrl: String, dateMillis: Long, start: Long, end: Long): CenterTimeSample? {
    val duration = end - start
    if (duration !in 0L..2_000L || dateMillis <= 0L) return null
    return CenterTimeSample(baseUrl.trimEnd(*charArrayOf()), dateMillis + 500L + duration / 2L, end)
}
