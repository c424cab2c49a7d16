/*
 * Draws the navigation map card as layers inside a BoxWithConstraints: a native map view, or a
 * plain backdrop when there is no map host, at the back. Over it sit a top row holding the
 * instruction panel and round controls, and a bottom column holding the recenter control and an
 * optional message. Every input is fixed when the class is built. The only state read while
 * drawing is tileState, so a change to its value recomposes the message area. Map setup, update
 * and release are handed to AndroidView as separate objects.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import fr.quatania.sos.LightCard
import fr.quatania.sos.LightSubtle
import fr.quatania.sos.appearanceColor

/**
 * Build a new instance for each set of inputs and call it with the scope of the enclosing
 * BoxWithConstraints, which supplies both the height check and bottom alignment.
 */
internal class NavigationMapCardBoxContent(
    private val expanded: Boolean,
    private val host: EscortMapHost?,
    private val data: EscortNavigationData,
    private val position: NavPoint,
    private val destination: NavPoint,
    private val progress: NavProgress,
    private val gpsAvailable: Boolean,
    private val threeD: Boolean,
    private val recenter: Int,
    private val onThreeD: () -> Unit,
    private val onExpand: () -> Unit,
    private val onRecenter: () -> Unit,
    private val arrow: ImageVector,
    private val heading: String,
    private val instruction: String,
    private val status: String?,
    private val tileState: MutableState<String>,
) {
    /**
     * Children of the enclosing box are emitted in order, so the map, emitted first, is drawn
     * underneath the row and column emitted after it.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // On a short expanded canvas the recenter control moves into the top row.
        val shortCanvas = expanded && boxScope.maxHeight < 240.dp
        // Controls grow from 44dp to 52dp when the card is expanded.
        val controlSize = if (expanded) 52.dp else 44.dp
        if (host != null) {
            // Keying on host disposes the view and runs the factory again whenever a different
            // host instance arrives, rather than reusing a view tied to the old host.
            key(host) {
                // The update object is rebuilt on every recomposition with the current values and
                // runs after the factory and again on later recompositions.
                AndroidView(
                    factory = MapHostFactory(host),
                    modifier = Modifier.fillMaxSize(),
                    onRelease = ReleaseMapHost,
                    update = RenderMapHost(
                        data = data,
                        position = position,
                        destination = destination,
                        progress = progress,
                        gpsAvailable = gpsAvailable,
                        threeD = threeD,
                        recenter = recenter,
                    ),
                )
            }
        } else {
            // Fills the same area the map would, so the overlays still sit on a solid background.
            Box(
                modifier = Modifier.fillMaxSize().background(appearanceColor(Color(0xFF0D1825), LightCard)),
            )
        }
        Row(modifier = Modifier.fillMaxWidth().padding(9.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // weight(1f) gives the panel all the width left after the fixed-size controls and
            // spacing.
            Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(13.dp), color = Panel, border = BorderStroke(1.dp, Soft.copy(alpha = 0.25f)), content = { NavigationMapCardSurfaceContent(arrow, shortCanvas, heading, instruction) })
            MapControl(description = if (threeD) "Passer en vue 2D" else "Passer en vue 3D", onClick = onThreeD, controlSize = controlSize, content = { NavigationMapCardThreeDIcon(threeD) })
            MapControl(description = if (expanded) "Réduire la carte" else "Agrandir la carte", onClick = onExpand, controlSize = controlSize, content = { NavigationMapCardExpandIcon(expanded) })
            // Example: expanded with maxHeight 200dp makes shortCanvas true, so recenter shows
            // here and the bottom padding drops to 20dp. A collapsed card always keeps recenter at
            // the bottom.
            if (shortCanvas) {
                MapControl(description = "Recentrer sur ma position", onClick = onRecenter, controlSize = controlSize, content = { NavigationMapCardRecenterIcon() })
            }
        }
        // with(boxScope) is needed because align is only available in a box scope, which this
        // class does not provide itself.
        Column(modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth().padding(9.dp, 0.dp, 9.dp, if (shortCanvas) 20.dp else 28.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            if (!shortCanvas) {
                MapControl(description = "Recentrer sur ma position", onClick = onRecenter, modifier = Modifier.align(Alignment.End), controlSize = controlSize, content = { NavigationMapCardRecenterIcon() })
            }
            // A non-null status always wins. Otherwise "failed" shows a retry hint, "loading"
            // shows progress text, and any other tile state yields null, so no message surface is
            // drawn.
            val message = status ?: let {
                if (tileState.value == "failed") {
                    return@let "Fond indisponible · réessayer avec Recentrer"
                }
                if (tileState.value == "loading") "Chargement du fond de carte…" else null
            }
            if (message != null) {
                Surface(shape = RoundedCornerShape(9.dp), color = appearanceColor(Color(0xF21B2638), LightSubtle), content = { NavigationMapCardMessage(message) })
            }
        }
    }
}
