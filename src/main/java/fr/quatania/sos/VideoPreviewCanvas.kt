/*
 * Paints a static scene into the given draw scope: a vertical gradient over the whole area, then
 * eight slanted lines, then a filled circle on top. Every position is computed from the scope's
 * current size, so the scene scales with the canvas, while the line slant, stroke width and circle
 * radius stay fixed in pixels.
 */
package fr.quatania.sos

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object VideoPreviewCanvas {
    operator fun invoke(
        drawScope: DrawScope,
    ) {
        drawScope.drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF172B3B), Color(0xFF0B1118)),
            ),
        )
        // Line i sits at height × (i+1)/9, which splits the height into nine equal bands. Each
        // line rises 24 pixels from left to right; with a height of 900, the first line runs from
        // y=100 at the left edge to y=76 at the right.
        repeat(8) { index ->
            drawScope.drawLine(
                color = Color(0x445A728B),
                start = Offset(0f, drawScope.size.height * (index + 1) / 9f),
                end = Offset(drawScope.size.width, drawScope.size.height * (index + 1) / 9f - 24f),
                strokeWidth = 2f,
            )
        }
        // Drawn last so it sits above the lines; its center is at 76% of the width and 28% of the
        // height, with a fixed 28-pixel radius.
        drawScope.drawCircle(
            color = Color(0x66FFD56A),
            radius = 28f,
            center = Offset(drawScope.size.width * 0.76f, drawScope.size.height * 0.28f),
        )
    }
}
