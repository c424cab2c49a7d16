// Stand-in for org.webrtc.VideoFrame (the app's live session runs on the JVM without the native media engine).
package org.webrtc

import java.nio.ByteBuffer

/**
 * One picture: a pixel [buffer], its [rotation] in degrees and its capture time. The frame shares the buffer's
 * reference count: each retain must be matched by a release.
 */
class VideoFrame(val buffer: Buffer, val rotation: Int, internal val timestampNs: Long) {
    fun retain() = buffer.retain()

    fun release() = buffer.release()

    interface Buffer {
        val width: Int
        val height: Int

        /** A reference to the same picture in I420 layout; the caller releases it. */
        fun toI420(): I420Buffer?

        fun retain()

        fun release()
    }

    /** Planar YUV 4:2:0: a full-size luma plane and two half-size chroma planes. */
    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}
