// Stand-in for org.webrtc.VideoSource (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** Receives a capturer's frames through [capturerObserver] and counts them. */
class VideoSource internal constructor(internal val isScreencast: Boolean) {
    @Volatile
    internal var capturing = false
        private set

    @Volatile
    internal var framesReceived = 0L
        private set

    @Volatile
    private var disposed = false

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            capturing = success
        }

        override fun onCapturerStopped() {
            capturing = false
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            if (disposed) return
            framesReceived++
        }
    }

    fun dispose() {
        disposed = true
        capturing = false
    }
}
