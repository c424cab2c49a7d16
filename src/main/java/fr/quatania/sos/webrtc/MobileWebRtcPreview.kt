/*
 * Turns captured video frames into a small square bitmap preview, which is published as a
 * StateFlow tagged with an event id. offerFrame accepts frames only at a throttled rate, with at
 * most one conversion in flight. It retains the frame and hands it to a dedicated handler thread.
 * There, frameToBitmap center-crops the upright image, samples the I420 planes by nearest
 * neighbour and converts YUV to ARGB. clear resets the state and the throttle, either for
 * everything or for one event.
 */
package fr.quatania.sos.webrtc

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.VideoFrame

object MobileWebRtcPreview {
    private const val PREVIEW_SIZE = 88
    /**
     * Minimum gap between accepted frames; 125 ms allows at most 8 preview updates per second.
     */
    private const val PREVIEW_INTERVAL_MS = 125L

    private val _state = MutableStateFlow<WebRtcOrbPreview?>(null)
    val state: StateFlow<WebRtcOrbPreview?> = _state.asStateFlow()

    private val previewThread = HandlerThread("SosWebRtcOrbPreview").also { it.start() }
    private val previewHandler = Handler(previewThread.looper)
    private val conversionInFlight = AtomicBoolean(false)

    @Volatile
    private var lastPreviewAt = 0L

    @Volatile
    private var activeEventId: String? = null

    fun offerFrame(eventId: String, frame: VideoFrame) {
        val now = SystemClock.elapsedRealtime()
        // The throttle is checked first, so dropped frames never touch the in-flight flag. After
        // clear() sets lastPreviewAt to 0, the next frame passes.
        if (now - lastPreviewAt < PREVIEW_INTERVAL_MS) return
        if (!conversionInFlight.compareAndSet(false, true)) return
        lastPreviewAt = now
        activeEventId = eventId
        // The frame is retained because the conversion runs after this call returns. The finally
        // block releases it on every path.
        frame.retain()
        previewHandler.post {
            try {
                val bitmap = frameToBitmap(frame)
                // Drops the result if clear() ran, or another event took over, while the
                // conversion was running; the lock keeps clear() out between check and store.
                if (bitmap != null) synchronized(this) {
                    if (activeEventId == eventId) _state.value = WebRtcOrbPreview(
                        eventId = eventId,
                        bitmap = bitmap,
                        updatedAtElapsedMs = SystemClock.elapsedRealtime(),
                    )
                }
            } catch (_: Throwable) {
                // Conversion failures are ignored.
            } finally {
                frame.release()
                // Reset in finally, so a failed conversion cannot block later frames.
                conversionInFlight.set(false)
            }
        }
    }

    fun clear(eventId: String? = null) = synchronized(this) {
        val current = _state.value
        // Also matches an event whose conversion is still running, so that pending result is
        // discarded when it completes.
        if (eventId == null || current?.eventId == eventId || activeEventId == eventId) {
            activeEventId = null
            _state.value = null
            lastPreviewAt = 0L
        }
    }

    private fun frameToBitmap(frame: VideoFrame): Bitmap? {
        // If the frame cannot be converted to I420, no preview is made. The I420 buffer is
        // released in finally on every path, including the early return for empty sizes.
        val buffer = runCatching { frame.buffer.toI420() }.getOrNull() ?: return null
        try {
            val sourceWidth = buffer.width
            val sourceHeight = buffer.height
            if (sourceWidth <= 0 || sourceHeight <= 0) return null
            // Normalizes rotation into 0..359; for example, -90 becomes 270.
            val rotation = ((frame.rotation % 360) + 360) % 360
            val rotatedWidth = if (rotation == 90 || rotation == 270) sourceHeight else sourceWidth
            val rotatedHeight = if (rotation == 90 || rotation == 270) sourceWidth else sourceHeight
            // Largest centered square of the upright image. For example, a 640x480 buffer with
            // rotation 90 is 480x640 upright, giving cropSize 480, cropLeft 0 and cropTop 80.
            val cropSize = minOf(rotatedWidth, rotatedHeight)
            val cropLeft = (rotatedWidth - cropSize) / 2
            val cropTop = (rotatedHeight - cropSize) / 2
            val pixels = IntArray(PREVIEW_SIZE * PREVIEW_SIZE)
            for (y in 0 until PREVIEW_SIZE) {
                // Nearest-neighbour row inside the crop. With cropSize 480 and cropTop 80, y = 87
                // maps to 80 + 87*480/88 = 80 + 474 = 554.
                val rotatedY = cropTop + (y * cropSize / PREVIEW_SIZE)
                for (x in 0 until PREVIEW_SIZE) {
                    val rotatedX = cropLeft + (x * cropSize / PREVIEW_SIZE)
                    val (sourceX, sourceY) = sourcePointForRotation(
                        rotatedX = rotatedX,
                        rotatedY = rotatedY,
                        sourceWidth = sourceWidth,
                        sourceHeight = sourceHeight,
                        rotation = rotation,
                    )
                    pixels[y * PREVIEW_SIZE + x] = sampleI420(buffer, sourceX, sourceY)
                }
            }
            return Bitmap.createBitmap(pixels, PREVIEW_SIZE, PREVIEW_SIZE, Bitmap.Config.ARGB_8888)
        } catch (_: Throwable) {
            return null
        } finally {
            buffer.release()
        }
    }

    /**
     * Maps an upright point back to the stored buffer by inverting a clockwise rotation. For
     * example, with rotation 90 and sourceHeight 480, upright (0,0) reads source (0,479). The
     * coercions keep indices inside the buffer.
     */
    private fun sourcePointForRotation(
        rotatedX: Int,
        rotatedY: Int,
        sourceWidth: Int,
        sourceHeight: Int,
        rotation: Int,
    ): Pair<Int, Int> = when (rotation) {
        90 -> rotatedY.coerceIn(0, sourceWidth - 1) to (sourceHeight - 1 - rotatedX).coerceIn(0, sourceHeight - 1)
        180 -> (sourceWidth - 1 - rotatedX).coerceIn(0, sourceWidth - 1) to (sourceHeight - 1 - rotatedY).coerceIn(0, sourceHeight - 1)
        270 -> (sourceWidth - 1 - rotatedY).coerceIn(0, sourceWidth - 1) to rotatedX.coerceIn(0, sourceHeight - 1)
        else -> rotatedX.coerceIn(0, sourceWidth - 1) to rotatedY.coerceIn(0, sourceHeight - 1)
    }

    /**
     * In I420 the U and V planes are halved in both directions, so one chroma sample covers a 2x2
     * luma block. The strides account for any row padding.
     */
    private fun sampleI420(buffer: VideoFrame.I420Buffer, x: Int, y: Int): Int {
        val yPlane = buffer.dataY
        val uPlane = buffer.dataU
        val vPlane = buffer.dataV
        val yValue = yPlane.get(y * buffer.strideY + x).toInt() and 0xff
        val uValue = uPlane.get((y / 2) * buffer.strideU + (x / 2)).toInt() and 0xff
        val vValue = vPlane.get((y / 2) * buffer.strideV + (x / 2)).toInt() and 0xff

        // Integer limited-range BT.601 conversion, with coefficients scaled by 256 and +128
        // rounding before the shift. For example, Y=235 with U=V=128 gives (298*219+128)>>8 = 255
        // on each channel, which is white.
        val c = yValue - 16
        val d = uValue - 128
        val e = vValue - 128
        val r = clampColor((298 * c + 409 * e + 128) shr 8)
        val g = clampColor((298 * c - 100 * d - 208 * e + 128) shr 8)
        val b = clampColor((298 * c + 516 * d + 128) shr 8)
        // Packs an opaque pixel with alpha 0xff, matching the ARGB_8888 config passed to
        // createBitmap.
        return (0xff shl 24) or (r shl 16) or (g shl 8) or b
    }

    private fun clampColor(value: Int): Int = value.coerceIn(0, 255)
}
