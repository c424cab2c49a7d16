// Stand-in for org.webrtc.RtpParameters (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** How a sender encodes its track: one [Encoding] per layer, and what to give up first under load. */
class RtpParameters internal constructor(
    var degradationPreference: DegradationPreference?,
    val encodings: List<Encoding>,
) {
    enum class DegradationPreference { BALANCED }

    class Encoding internal constructor() {
        var bitratePriority = 1.0
        var networkPriority = 1
        var minBitrateBps: Int? = null
        var maxBitrateBps: Int? = null
        var maxFramerate: Int? = null
        var adaptiveAudioPacketTime = false

        internal fun copy() = Encoding().also {
            it.bitratePriority = bitratePriority
            it.networkPriority = networkPriority
            it.minBitrateBps = minBitrateBps
            it.maxBitrateBps = maxBitrateBps
            it.maxFramerate = maxFramerate
            it.adaptiveAudioPacketTime = adaptiveAudioPacketTime
        }
    }

    internal fun copy() = RtpParameters(degradationPreference, encodings.map { it.copy() })
}
