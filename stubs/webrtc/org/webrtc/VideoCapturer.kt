// Stand-in for org.webrtc.VideoCapturer (the app's live session runs on the JVM without the native media engine).
package org.webrtc

import android.content.Context

/** A source of frames: initialised once with its thread helper and observer, then started and stopped. */
interface VideoCapturer {
    fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper?,
        applicationContext: Context?,
        capturerObserver: CapturerObserver?,
    )

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun changeCaptureFormat(width: Int, height: Int, framerate: Int)

    fun dispose()

    fun isScreencast(): Boolean
}
