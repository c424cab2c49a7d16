// Stand-in for org.webrtc.RtpSender (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** Sends one local track; its parameters are read as a copy and applied back with [setParameters]. */
class RtpSender internal constructor(internal val track: MediaStreamTrack, internal val streamIds: List<String>) {
    private var current = RtpParameters(null, listOf(RtpParameters.Encoding()))

    val parameters: RtpParameters
        @Synchronized get() = current.copy()

    /**
     * Refuses a set whose encodings were added or removed, whose priority is not positive, or whose minimum bitrate is
     * above its maximum; the sender then keeps its previous parameters.
     */
    @Synchronized
    fun setParameters(parameters: RtpParameters): Boolean {
        if (parameters.encodings.size != current.encodings.size) return false
        val valid = parameters.encodings.all { encoding ->
            val min = encoding.minBitrateBps
            val max = encoding.maxBitrateBps
            encoding.bitratePriority > 0 && (min == null || max == null || min <= max)
        }
        if (valid) current = parameters.copy()
        return valid
    }
}
