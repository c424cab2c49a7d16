/*
 * Produces synthetic I420 video frames for WebRTC without a camera. startCapture starts a
 * dedicated handler thread that runs frameRunnable, which paints gradient planes plus a sliding
 * square, hands the frame to the observer and reschedules itself. The running flag gates both
 * rescheduling and repeated start or stop calls. The observer must come from initialize before
 * frames are delivered; dispose stops capture and drops it.
 */
package fr.quatania.sos.webrtc

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

class SyntheticVideoCapturer : VideoCapturer {
  private var observer: CapturerObserver? = null
  private var thread: HandlerThread? = null
  private var handler: Handler? = null
  private var running = false
  private var width = 640
  private var height = 480
  private var framerate = 15
  private var frameIndex = 0

  private val frameRunnable = object : Runnable {
    override fun run() {
      if (!running) return
      emitFrame()
      // At 15 fps the next frame is posted after 1000 / 15 = 66 ms.
      handler?.postDelayed(this, max(16L, 1000L / max(1, framerate)))
    }
  }

  override fun initialize(
    surfaceTextureHelper: SurfaceTextureHelper?,
    applicationContext: Context?,
    capturerObserver: CapturerObserver?,
  ) {
    observer = capturerObserver
  }

  override fun startCapture(width: Int, height: Int, framerate: Int) {
    if (running) return
    this.width = width.coerceAtLeast(160)
    this.height = height.coerceAtLeast(120)
    // Framerate is held to 1..30 and the size to at least 160x120.
    this.framerate = framerate.coerceIn(1, 30)
    running = true
    thread = HandlerThread("SosSyntheticVideo").also { it.start() }
    handler = Handler(thread!!.looper)
    observer?.onCapturerStarted(true)
    handler?.post(frameRunnable)
  }

  override fun stopCapture() {
    if (!running) return
    running = false
    val latch = CountDownLatch(1)
    handler?.post {
      observer?.onCapturerStopped()
      latch.countDown()
    }
    // Waits up to 2 s for onCapturerStopped to run on the capture thread before quitting it; after
    // a timeout it quits anyway.
    latch.await(2, TimeUnit.SECONDS)
    thread?.quitSafely()
    thread = null
    handler = null
  }

  /**
   * New values take effect on the next emitFrame without restarting the thread.
   */
  override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
    this.width = width.coerceAtLeast(160)
    this.height = height.coerceAtLeast(120)
    this.framerate = framerate.coerceIn(1, 30)
  }

  override fun dispose() {
    runCatching { stopCapture() }
    observer = null
  }

  override fun isScreencast(): Boolean = false

  private fun emitFrame() {
    // One size for the whole frame, even when the format changes from another thread meanwhile.
    val width = width
    val height = height
    val buffer = JavaI420Buffer.allocate(width, height)
    val t = frameIndex++
    fillPlane(buffer.dataY, buffer.strideY, width, height, t, luma = true)
    // I420 chroma planes are half size in each direction; the different offsets keep the U and V
    // patterns apart.
    fillPlane(buffer.dataU, buffer.strideU, width / 2, height / 2, t + 25, luma = false)
    fillPlane(buffer.dataV, buffer.strideV, width / 2, height / 2, t + 90, luma = false)
    drawMarker(buffer.dataY, buffer.strideY, width, height, t)
    val frame = VideoFrame(buffer, 0, System.nanoTime())
    observer?.onFrameCaptured(frame)
    // Drops this capturer's reference once the observer call returns.
    frame.release()
  }

  // Fills a plane with a moving gradient pattern; the luma plane also gets horizontal bands.
  private fun fillPlane(
    data: ByteBuffer,
    stride: Int,
    planeWidth: Int,
    planeHeight: Int,
    offset: Int,
    luma: Boolean,
  ) {
    for (y in 0 until planeHeight) {
      for (x in 0 until planeWidth) {
        val value = if (luma) {
          // Luma stays in 72..203, e.g. x=0, offset 0, y=30 gives 72+0+36=108.
          72 + ((x + offset) % 96) + ((y / 24) % 2) * 36
        } else {
          // Chroma stays in 96..151, a small spread around neutral 128.
          96 + ((x * 3 + y * 2 + offset) % 56)
        }
        data.put(y * stride + x, value.toByte())
      }
    }
  }

  // Draws a bright square that slides horizontally across the middle of the frame.
  private fun drawMarker(data: ByteBuffer, stride: Int, width: Int, height: Int, frame: Int) {
    val marker = max(24, width / 10)
    // For width 640 the marker is 64, so x0 = 7t mod 576 and the square wraps to the left edge.
    val x0 = (frame * 7) % max(1, width - marker)
    val y0 = height / 2 - marker / 2
    val yEnd = min(height, y0 + marker)
    for (y in y0 until yEnd) {
      val xEnd = min(width, x0 + marker)
      for (x in x0 until xEnd) {
        data.put(y * stride + x, 0xEB.toByte())
      }
    }
  }
}
