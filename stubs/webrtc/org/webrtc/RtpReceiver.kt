// Stand-in for org.webrtc.RtpReceiver (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** Receives the remote party's track for one media section. */
class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}
