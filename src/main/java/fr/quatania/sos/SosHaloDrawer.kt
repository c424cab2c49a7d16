/*
 * Paints the glow, rings and hold-progress arc around a circular SOS button as a Compose draw
 * callback. sosLight and holdProgress are read on every draw, so a change to either one repaints.
 * The layers go back to front: blurred halo, soft disc, four faint rings, the outline, then the
 * arc.
 */
package fr.quatania.sos

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp

internal class SosHaloDrawer(
    private val sosLight: State<Float>,
    private val holdProgress: MutableState<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val canvas = drawContext.canvas
            // Blurred glow drawn through the platform canvas
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The alpha scales with sosLight. At 0.5 the halo is 0.46 opaque, and at 0 it
                // vanishes.
                color = SosRed.copy(alpha = 0.92f * sosLight.value).toArgb()
                style = Paint.Style.FILL
                // The blur needs a platform Paint, because the Compose drawCircle calls below take
                // no mask filter.
                maskFilter = BlurMaskFilter(15.dp.toPx(), BlurMaskFilter.Blur.NORMAL)
            }
            canvas.nativeCanvas.drawCircle(
                size.width / 2f,
                size.height / 2f,
                19.dp.toPx(),
                halo,
            )
            drawCircle(
                color = SosRed.copy(alpha = 0.25f * sosLight.value),
                radius = 24.dp.toPx(),
            )
            // Ring i has a radius of 25 + 5i dp (25, 30, 35, 40) and an alpha of 0.13 − 0.021i, so
            // the rings fade from 0.13 to 0.067 going outward.
            repeat(4) {
                drawCircle(
                    color = Color(0xFFFF8A9A).copy(alpha = 0.13f - it * 0.021f),
                    radius = (25 + it * 5).dp.toPx(),
                    style = Stroke(width = 0.75.dp.toPx()),
                )
            }
            // The outline sits 7 dp inside half the smaller side. A 100 dp square gives a 43 dp
            // radius.
            drawCircle(
                color = Color(0xFFFF2747),
                radius = size.minDimension / 2f - 7.dp.toPx(),
                style = Stroke(width = 1.2.dp.toPx()),
            )
            // Progress arc while the button is held
            if (holdProgress.value > 0f) {
                // The arc starts at the top and sweeps clockwise. A holdProgress of 0.25 draws a
                // quarter circle.
                drawArc(
                    color = Color.White,
                    startAngle = -90f,
                    sweepAngle = 360f * holdProgress.value,
                    useCenter = false,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}
