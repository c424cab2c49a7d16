// Stand-in for org.webrtc.DefaultVideoEncoderFactory (the app's live session runs on the JVM without the native media
// engine).
package org.webrtc

/**
 * The video codecs a connection offers, in order: VP8, H.264 constrained baseline and, when [enableH264HighProfile]
 * is set, H.264 high. Encoding itself is out of reach here, so [enableIntelVp8Encoder] changes nothing.
 */
class DefaultVideoEncoderFactory(
    @Suppress("UNUSED_PARAMETER") eglContext: EglBase.Context?,
    @Suppress("UNUSED_PARAMETER") enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) {
    /** Each codec as its rtpmap name and, for H.264, its profile-level-id. */
    internal val codecs: List<Pair<String, String?>> = buildList {
        add("VP8" to null)
        add("H264" to "42e01f")
        if (enableH264HighProfile) add("H264" to "640c1f")
    }
}
