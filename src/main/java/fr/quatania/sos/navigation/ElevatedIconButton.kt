/*
 * Draws a clickable rounded Surface with a fixed 4 dp shadow and centres the given content in it,
 * taking its colours from an IconButtonColors that the helper below builds from two plain colours.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** A round icon button raised above the map by a shadow, in the given container and content colours. */
@Composable
internal fun ElevatedIconButton(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    colors: IconButtonColors,
    content: @Composable () -> Unit,
) {
    // Surface handles the click and draws the shadow itself; only the container and content
    // colours of colors are read here.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = colors.containerColor,
        contentColor = colors.contentColor,
        shadowElevation = 4.dp,
    ) {
        // fillMaxSize makes the box take the size set through modifier, so the content stays
        // centred in the shape whatever its own size.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
    }
}

/**
 * Only the two colours are passed on; iconButtonColors fills its other entries with its own
 * defaults.
 */
@Composable
internal fun IconButtonDefaults.elevatedIconButtonColors(containerColor: Color, contentColor: Color): IconButtonColors =
    iconButtonColors(containerColor = containerColor, contentColor = contentColor)
