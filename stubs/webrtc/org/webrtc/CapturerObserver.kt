// Stand-in for org.webrtc.CapturerObserver (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** What a capturer reports to the source it feeds. */
interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame)
}
