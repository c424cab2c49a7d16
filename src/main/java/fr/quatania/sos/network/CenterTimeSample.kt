package fr.quatania.sos.network

/**
 * The centre's time (centerMillis) as estimated when an answer arrived, receivedAt being the
 * phone's elapsedRealtime at that moment.
 */
data class CenterTimeSample(val baseUrl: String, val centerMillis: Long, val receivedAt: Long) {
    /** The centre's time at the given elapsedRealtime. */
    fun at(elapsedRealtime: Long): Long = centerMillis + (elapsedRealtime - receivedAt)
}
