/*
 * Draws the orb in software as a filled circle shaded by a radial gradient. The gradient's centre
 * is moved by rotating a fixed offset with the state's quaternion. Its three color stops come from
 * the nine linear color floats, each scaled and sRGB-encoded. State is read on every onDraw, so
 * callers must invalidate to show changes.
 */
package fr.quatania.sos.orb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View
import kotlin.math.min
import kotlin.math.pow

/** Software fallback that draws the orb with a radial gradient. */
internal class FallbackOrb(
    context: Context,
    private val state: OrbState
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        // 42.5% of the shorter side; a 400×300 view gives 127.5.
        val radius = min(width, height) * 0.425f
        if (radius <= 0f) return

        val colors = state.colors
        val orientation = state.rotation
        val qx = orientation[0]
        val qy = orientation[1]
        val qz = orientation[2]
        val qw = orientation[3]
        // v is (qx,qy,qz) crossed with (-0.26,-0.38,0.89), and dx, dy are that vector's x and y
        // after applying the conjugate quaternion. With identity (0,0,0,1), v is zero and d is
        // (-0.26,-0.38), putting the centre up and left.
        val vx = 0.89f * qy + 0.38f * qz
        val vy = -0.26f * qz - 0.89f * qx
        val vz = 0.26f * qy - 0.38f * qx
        val dx = -0.26f + 2f * (qy * vz - qz * vy - qw * vx)
        val dy = -0.38f + 2f * (qz * vx - qx * vz - qw * vy)
        // Stops, from the centre outward: colors[6..8]×0.7 at 0, colors[0..2]×0.7 at 0.43,
        // colors[3..5]×0.18 at the edge; CLAMP holds the last color beyond 1.38×radius.
        paint.shader = RadialGradient(
            width / 2f + radius * dx,
            height / 2f + radius * dy,
            radius * 1.38f,
            intArrayOf(color(colors, 6, 0.7f), color(colors, 0, 0.7f), color(colors, 3, 0.18f)),
            floatArrayOf(0f, 0.43f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
    }

    // sRGB encoding of a linear component.
    private fun encoded(value: Float): Float =
        if (value <= 0.0031308f) 12.92f * value
        else value.pow(0.41666666f) * 1.055f - 0.055f

    /**
     * A component of 0.5 at scale 0.7 becomes 0.35, encodes to about 0.626, and maps to 159; the
     * result is clamped to 0-255.
     */
    private fun color(colors: FloatArray, offset: Int, scale: Float): Int = Color.rgb(
        (encoded(colors[offset] * scale) * 255f).toInt().coerceIn(0, 255),
        (encoded(colors[offset + 1] * scale) * 255f).toInt().coerceIn(0, 255),
        (encoded(colors[offset + 2] * scale) * 255f).toInt().coerceIn(0, 255)
    )
}
