package fr.quatania.sos.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.quatania.sos.AppInk
import fr.quatania.sos.LocalLightAppearance

/**
 * The escort map itself: one EscortMapHost per context and appearance, running while
 * lifecycleActive holds and the lifecycle is at least RESUMED, and rendered again with the
 * current values on every recomposition.
 */
@Composable
internal fun NavigationMap(
    data: EscortNavigationData?,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    lifecycleActive: Boolean,
    threeD: Boolean,
    recentreToken: Int,
) {
    val context = LocalContext.current
    val lightMap = LocalLightAppearance.current
    // Keyed only on context and light appearance, so a change of appearance builds a new host.
    // The focus and threeD are read once here; later values reach the host through render.
    val host = remember(context, lightMap) {
        // Prefers a valid GPS position, then a valid destination, then the first route point.
        val focus = position?.takeIf { it.valid() } ?: destination?.takeIf { it.valid() } ?: data?.route?.firstOrNull()
        EscortMapHost(context, focus, threeD, lightMap) { }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(host, lifecycleOwner, lifecycleActive) {
        val observer = LifecycleEventObserver { _, _ ->
            host.setActive(lifecycleActive && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Applies the current state now rather than waiting for the next lifecycle event.
        host.setActive(lifecycleActive && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        MapObserverDisposable(lifecycleOwner, observer, host)
    }
    // Keying on host releases the old view and builds the new one when the host changes.
    key(host) {
        AndroidView(
            factory = MapHostFactory(host),
            modifier = Modifier.fillMaxSize(),
            onRelease = ReleaseMapHost,
            update = RenderMapHost(data, position, destination, progress, gpsAvailable, threeD, recentreToken),
        )
    }
}

/** The instruction panel over the map: the turn arrow beside the heading and instruction. */
@Composable
internal fun NavigationMapCardSurfaceContent(arrow: ImageVector, shortCanvas: Boolean, heading: String, instruction: String) {
    Row(
        Modifier.padding(horizontal = 10.dp, vertical = if (shortCanvas) 6.dp else 9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(arrow, null, Modifier.size(if (shortCanvas) 24.dp else 30.dp), tint = Purple)
        Column {
            Text(heading, color = AppInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // On a short canvas the instruction keeps one line so the map stays visible.
            Text(instruction, color = Soft, fontSize = 12.sp, maxLines = if (shortCanvas) 1 else 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
internal fun NavigationMapCardThreeDIcon(threeD: Boolean) {
    Icon(Icons.Filled.ViewInAr, null, tint = if (threeD) Purple else AppInk)
}

@Composable
internal fun NavigationMapCardExpandIcon(expanded: Boolean) {
    Icon(if (expanded) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, null, tint = AppInk)
}

@Composable
internal fun NavigationMapCardRecenterIcon() {
    Icon(Icons.Filled.MyLocation, null, tint = AppInk)
}

@Composable
internal fun NavigationMapCardMessage(message: String) {
    Text(message, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), color = AppInk, fontSize = 12.sp)
}
