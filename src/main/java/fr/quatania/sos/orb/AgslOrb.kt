/*
 * Loads AGSL source from the app's assets on a shared background thread and compiles it into a
 * RuntimeShader. The result is handed to the view's thread with post, installed on the paint, and
 * then ready is called. Any exception while reading, compiling or drawing is reported through
 * failure as the exception's simple class name. Until the shader is installed, frame and onDraw
 * return without doing anything.
 */
package fr.quatania.sos.orb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.view.View
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class AgslOrb(
    context: Context,
    ready: () -> Unit,
    private val failure: (String) -> Unit
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var compiled: RuntimeShader? = null

    init {
        // Compiling off the UI thread keeps view creation responsive; the single shared executor
        // means concurrent instances compile one after another.
        compiler.execute {
            try {
                val source = context.assets
                    .open("orb/orb.agsl")
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
                val shader = RuntimeShader(source)
                // post runs the block on the view's thread, so compiled and paint.shader change on
                // the thread where onDraw reads them.
                post {
                    compiled = shader
                    paint.shader = shader
                    ready()
                }
            } catch (throwable: Exception) {
                post { failure(throwable.javaClass.simpleName) }
            }
        }
    }

    /** Passes the orb's state to the compiled shader, then asks for a redraw. */
    fun frame(state: OrbState, phase: FloatArray, now: Double, reduced: Boolean) {
        // Returns silently until compilation has posted its result.
        val shader = compiled ?: return
        // phase needs at least five entries (0-3 for uPhase, 4 for uBreath), and state.colors
        // needs nine, read as three RGB triples.
        shader.setFloatUniform("uPhase", phase[0], phase[1], phase[2], phase[3])
        shader.setFloatUniform("uBreath", phase[4])
        shader.setFloatUniform("uPaletteA", state.colors[0], state.colors[1], state.colors[2])
        shader.setFloatUniform("uPaletteB", state.colors[3], state.colors[4], state.colors[5])
        shader.setFloatUniform("uPaletteC", state.colors[6], state.colors[7], state.colors[8])
        shader.setFloatUniform("uTouch", state.touchX, state.touchY)
        shader.setFloatUniform("uTouchAge", state.touchAge(now))
        // Reduced mode turns off the tap effect here and passes 0 as the heartbeat's second
        // component below.
        shader.setFloatUniform("uTouchStrength", if (reduced) 0f else OrbState.TAP_STRENGTH)
        shader.setFloatUniform("uQuality", OrbConfig.details[state.quality])
        shader.setFloatUniform("uRotation", state.rotation)
        shader.setFloatUniform(
            "uHeartbeat", state.pulse(reduced), if (reduced) 0f else state.urgency.toFloat()
        )
        // Only schedules onDraw; the resolution uniform is set there.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // RuntimeShader drawing needs a hardware-accelerated canvas, so software canvases and
        // zero-size layouts are skipped.
        if (!isHardwareAccelerated || width <= 0 || height <= 0) return
        try {
            val shader = compiled ?: return
            // Set at draw time so the shader always sees the current size.
            shader.setFloatUniform("uResolution", width.toFloat(), height.toFloat())
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        } catch (throwable: Exception) {
            post { failure(throwable.javaClass.simpleName) }
        }
    }

    /**
     * The daemon flag keeps a pending compile from holding the process open.
     */
    companion object {
        // One compile thread, shared by all instances.
        private val compiler: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "SafeReturnOrbCompile").apply { isDaemon = true }
        }
    }
}
