/*
 * Draws a radial glow and a thin highlight line behind a card as a Compose draw callback. Only the
 * glow's opacity follows sosLight, which is read on each draw.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class SosLightCanvas(
    private val sosLight: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // The glow is centred on this x. The circle and the gradient share a 102 dp radius, so
            // the colour reaches full transparency exactly at the circle's edge.
            val centerX = size.width / 2f
            // Red glow radiating from just above the card's top edge
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        SosRed.copy(alpha = 0.48f * sosLight.value),
                        Color(0xFFFF3B46).copy(alpha = 0.18f * sosLight.value),
                        Color.Transparent,
                    ),
                    center = Offset(centerX, 44.dp.toPx()),
                    radius = 102.dp.toPx(),
                ),
                radius = 102.dp.toPx(),
                center = Offset(centerX, 44.dp.toPx()),
            )
            // The line is inset 24 dp from each side at y = 1 dp. Its 0.08 alpha is fixed and does
            // not follow sosLight.
            drawLine(
                color = Color.White.copy(alpha = 0.08f),
                start = Offset(24.dp.toPx(), 1.dp.toPx()),
                end = Offset(size.width - 24.dp.toPx(), 1.dp.toPx()),
                strokeWidth = 0.7.dp.toPx(),
            )
        }
    }
}
