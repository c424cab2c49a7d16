// Stand-in for org.webrtc.JavaI420Buffer (the app's live session runs on the JVM without the native media engine).
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

/** An I420 picture held in heap buffers, counted by references: it starts with one, the last release frees it. */
class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
    override val dataY: ByteBuffer,
    override val dataU: ByteBuffer,
    override val dataV: ByteBuffer,
    override val strideY: Int,
    override val strideU: Int,
    override val strideV: Int,
) : VideoFrame.I420Buffer {
    private val references = AtomicInteger(1)

    override fun toI420(): VideoFrame.I420Buffer {
        retain()
        return this
    }

    override fun retain() {
        check(references.getAndUpdate { if (it > 0) it + 1 else it } > 0) { "Buffer already released" }
    }

    override fun release() {
        check(references.getAndUpdate { if (it > 0) it - 1 else it } > 0) { "Buffer already released" }
    }

    companion object {
        /** A zero-filled buffer of [width] x [height]; chroma planes are half size, rounded up. */
        @JvmStatic
        fun allocate(width: Int, height: Int): JavaI420Buffer {
            val chromaWidth = (width + 1) / 2
            val chromaHeight = (height + 1) / 2
            return JavaI420Buffer(
                width,
                height,
                ByteBuffer.allocate(width * height),
                ByteBuffer.allocate(chromaWidth * chromaHeight),
                ByteBuffer.allocate(chromaWidth * chromaHeight),
                width,
                chromaWidth,
                chromaWidth,
            )
        }
    }
}
