// Stand-in for org.webrtc.MediaStreamTrack, AudioTrack and VideoTrack (the app's live session runs on the JVM without
// the native media engine).
package org.webrtc

/** A local or remote track; a disposed track can no longer be enabled. */
abstract class MediaStreamTrack internal constructor(@JvmField val id: String, internal val kind: String) {
    @Volatile
    internal var enabled = true
        private set

    @Volatile
    internal var disposed = false
        private set

    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        enabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

/** A sound track: the microphone's (with its source) or the remote party's (without). */
class AudioTrack internal constructor(id: String, internal val source: AudioSource?) : MediaStreamTrack(id, "audio") {
    @Volatile
    internal var volume = 1.0
        private set

    /** Playback volume of a remote track, from 0 to 10. */
    fun setVolume(volume: Double) {
        require(volume in 0.0..10.0) { "Volume out of range: $volume" }
        this.volume = volume
    }
}

/** A picture track fed by a [VideoSource]. */
class VideoTrack internal constructor(id: String, internal val source: VideoSource) : MediaStreamTrack(id, "video")
