// Stand-in for org.webrtc.PeerConnectionFactory (the app's live session runs on the JVM without the native media
// engine).
package org.webrtc

import android.content.Context

/** Creates connections, sources and tracks. [initialize] must run once in the process before a factory is built. */
class PeerConnectionFactory private constructor(private val encoderFactory: DefaultVideoEncoderFactory?) {
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(configuration, observer, encoderFactory?.codecs ?: listOf("VP8" to null))

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource(constraints.mandatory.toList())

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id, source)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)

    fun createVideoTrack(id: String, source: VideoSource): VideoTrack = VideoTrack(id, source)

    class Options {
        @JvmField
        var disableNetworkMonitor = false
    }

    class InitializationOptions private constructor(internal val applicationContext: Context) {
        class Builder internal constructor(private val applicationContext: Context) {
            fun createInitializationOptions() = InitializationOptions(applicationContext)
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context) = Builder(applicationContext)
        }
    }

    class Builder internal constructor() {
        private var encoderFactory: DefaultVideoEncoderFactory? = null

        /** Candidates are gathered on 127.0.0.1 only, so no network monitor is there to disable. */
        fun setOptions(@Suppress("UNUSED_PARAMETER") options: Options) = this

        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = apply { encoderFactory = factory }

        /** The decoder is never used here: the centre's video is not shown. */
        fun setVideoDecoderFactory(@Suppress("UNUSED_PARAMETER") factory: DefaultVideoDecoderFactory) = this

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initializedWith != null) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(encoderFactory)
        }
    }

    companion object {
        @Volatile
        private var initializedWith: InitializationOptions? = null

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initializedWith = options
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
