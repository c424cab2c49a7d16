// Part of the org.webrtc stand-in (the app's live session runs on the JVM without the native media engine): what
// Camera1Enumerator and Camera2Enumerator create in place of a real camera capturer.
package org.webrtc

import android.content.Context
import android.os.Looper
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Delivers frames of one plain colour per camera (grey for a back camera, blue for a front one) on the thread of its
 * SurfaceTextureHelper, at the requested size and rate, and reports the camera events a real camera would (a camera
 * removed from the system's list is reported disconnected).
 */
internal class PlainColourCameraCapturer(
    private val enumerator: CameraEnumerator,
    @Volatile private var cameraName: String,
    private val events: CameraVideoCapturer.CameraEventsHandler?,
) : CameraVideoCapturer {
    private var helper: SurfaceTextureHelper? = null
    private var observer: CapturerObserver? = null

    @Volatile
    private var running = false
    private var width = 0
    private var height = 0
    private var framerate = 0
    private var firstFrameSent = false

    @Volatile
    private var backFacing = enumerator.isBackFacing(cameraName)

    private val frameLoop = object : Runnable {
        override fun run() {
            if (!running) return
            // A camera the system no longer lists is gone, as when it is unplugged or taken: it sends no more frames.
            if (!runCatching { cameraName in enumerator.deviceNames }.getOrDefault(false)) {
                events?.onCameraDisconnected()
                return
            }
            emitFrame()
            helper?.handler?.postDelayed(this, 1000L / framerate)
        }
    }

    override fun initialize(
        surfaceTextureHelper: SurfaceTextureHelper?,
        applicationContext: Context?,
        capturerObserver: CapturerObserver?,
    ) {
        helper = surfaceTextureHelper
        observer = capturerObserver
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        val handler = checkNotNull(helper) { "initialize was not called" }.handler
        require(width > 0 && height > 0 && framerate > 0) { "Bad capture format ${width}x$height@$framerate" }
        if (running) return
        changeCaptureFormat(width, height, framerate)
        running = true
        firstFrameSent = false
        handler.post {
            events?.onCameraOpening(cameraName)
            observer?.onCapturerStarted(true)
            frameLoop.run()
        }
    }

    override fun stopCapture() {
        if (!running) return
        running = false
        val handler = helper?.handler ?: return
        val stop = {
            handler.removeCallbacks(frameLoop)
            observer?.onCapturerStopped()
            events?.onCameraClosed()
        }
        if (Looper.myLooper() == handler.looper) {
            stop()
            return
        }
        val done = CountDownLatch(1)
        if (handler.post { stop(); done.countDown() }) done.await(2, TimeUnit.SECONDS)
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        this.width = width
        this.height = height
        this.framerate = framerate
    }

    override fun dispose() {
        stopCapture()
        observer = null
    }

    override fun isScreencast(): Boolean = false

    /** Moves to the next camera of the enumerator; the handler hears whether it faces the front. */
    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) {
            switchEventsHandler?.onCameraSwitchError("No camera to switch to")
            return
        }
        val handler = helper?.handler
        if (!running || handler == null) {
            switchEventsHandler?.onCameraSwitchError("Camera is not capturing")
            return
        }
        handler.post {
            cameraName = names[(names.indexOf(cameraName) + 1) % names.size]
            backFacing = enumerator.isBackFacing(cameraName)
            events?.onCameraOpening(cameraName)
            switchEventsHandler?.onCameraSwitchDone(!backFacing)
        }
    }

    private fun emitFrame() {
        val buffer = JavaI420Buffer.allocate(width, height)
        // BT.601 limited range: mid grey for a back camera, a blue for a front one.
        fill(buffer.dataY, if (backFacing) 126 else 41)
        fill(buffer.dataU, if (backFacing) 128 else 240)
        fill(buffer.dataV, if (backFacing) 128 else 110)
        val frame = VideoFrame(buffer, 0, System.nanoTime())
        observer?.onFrameCaptured(frame)
        frame.release()
        if (!firstFrameSent) {
            firstFrameSent = true
            events?.onFirstFrameAvailable()
        }
    }

    private fun fill(plane: ByteBuffer, value: Int) = Arrays.fill(plane.array(), value.toByte())
}
