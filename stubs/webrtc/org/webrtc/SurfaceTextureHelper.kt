// Stand-in for org.webrtc.SurfaceTextureHelper (the app's live session runs on the JVM without the native media engine).
package org.webrtc

import android.os.Handler
import android.os.HandlerThread

/** The thread a camera capturer delivers its frames on, named by the caller; dispose ends it. */
class SurfaceTextureHelper private constructor(threadName: String) {
    private val thread = HandlerThread(threadName).apply { start() }
    internal val handler = Handler(thread.looper)

    fun dispose() {
        thread.quitSafely()
    }

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}
