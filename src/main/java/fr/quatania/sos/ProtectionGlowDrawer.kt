/*
 * Paints a soft radial glow near the top centre of the draw area and a faint white rule just below
 * the top edge, for use as a Compose draw lambda. The glow's strength is read from journeyLight on
 * each call, so one instance follows the changing value without being rebuilt.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** Second stop of the journey glow, between the accent and transparent. */
internal val OrbBlue = Color(0xFF4C7DFF)

internal class ProtectionGlowDrawer(
    private val journeyAccent: Color,
    private val journeyLight: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) =
        with(canvas) {
            // The alpha scales linearly with journeyLight. At a value of 1 the core is at 0.48
            // alpha, and at 0.5 it is at 0.24.
            val glow = journeyAccent.copy(alpha = journeyLight.value * .48f)
            // The middle stop fades at a lower rate, giving 0.18 alpha at a value of 1 and 0.09 at
            // 0.5.
            val softGlow = OrbBlue.copy(alpha = journeyLight.value * .18f)
            // The gradient uses the same centre and radius as the circle below, so it reaches
            // Transparent exactly at the circle's edge.
            val glowBrush = Brush.radialGradient(
                colors = listOf(glow, softGlow, Color.Transparent),
                center = Offset(size.width / 2f, 43.dp.toPx()),
                radius = 94.dp.toPx()
            )
            drawCircle(
                brush = glowBrush,
                radius = 94.dp.toPx(),
                center = Offset(size.width / 2f, 43.dp.toPx())
            )
            // The hairline is inset 24dp from each side and sits 1dp below the top.
            drawLine(
                color = Color.White.copy(.10f),
                start = Offset(24.dp.toPx(), 1.dp.toPx()),
                end = Offset(size.width - 24.dp.toPx(), 1.dp.toPx()),
                strokeWidth = .7.dp.toPx()
            )
        }
}
