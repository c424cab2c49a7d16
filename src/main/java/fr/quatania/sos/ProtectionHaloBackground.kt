/*
 * Draws a glowing halo centred in the draw area. The drawing is built in three layers, painted in
 * order so that each lies over the last. First comes a blurred disc drawn through the Android
 * canvas. A translucent accent disc is laid over it. Three thin lavender rings go on top. The two
 * accent layers take their alpha from journeyLight at draw time, while the rings keep a fixed
 * alpha.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

internal class ProtectionHaloBackground(
    private val journeyAccent: Color,
    private val journeyLight: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) =
        with(canvas) {
            // Blurred halo is drawn on the platform canvas to use a BlurMaskFilter
            val nativeCanvas = drawContext.canvas.nativeCanvas
            val centerX = size.width / 2f
            val centerY = size.height / 2f
            // This is the radius of the solid core before blurring. The 13dp blur spreads the
            // visible edge well past it.
            val radius = 18.dp.toPx()
            // A new platform Paint is built on each call, and its colour reflects the current
            // journeyLight value.
            val halo = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                // The accent colour is converted to an ARGB int because the platform Paint does
                // not take a Compose Color.
                color = journeyAccent.copy(alpha = journeyLight.value * .90f).toArgb()
                style = android.graphics.Paint.Style.FILL
                maskFilter = android.graphics.BlurMaskFilter(
                    13.dp.toPx(),
                    android.graphics.BlurMaskFilter.Blur.NORMAL
                )
            }
            nativeCanvas.drawCircle(centerX, centerY, radius, halo)

            // This uses Compose's drawCircle with no center argument, so it is centred in the draw
            // area like the native halo.
            drawCircle(
                color = journeyAccent.copy(alpha = journeyLight.value * .26f),
                radius = 23.dp.toPx()
            )

            // Each ring is 5dp wider than the last and slightly fainter. The radii are 24, 29 and
            // 34dp, and the alphas are 0.13, 0.108 and 0.086.
            repeat(3) { index ->
                drawCircle(
                    color = Color(0xFFB6A7FF).copy(alpha = .13f - index * .022f),
                    radius = (24 + index * 5).dp.toPx(),
                    style = Stroke(.75.dp.toPx())
                )
            }
        }
}
