package fr.quatania.sos.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.quatania.sos.LightCard
import fr.quatania.sos.LocalLightAppearance
import fr.quatania.sos.appearanceColor

@Composable
internal fun NavigationMapCard(
    modifier: Modifier,
    data: EscortNavigationData?,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    visible: Boolean,
    threeD: Boolean,
    recenter: Int,
    heading: String,
    instruction: String,
    arrow: ImageVector,
    status: String,
    distance: String,
    remaining: String,
    margin: String,
    onThreeD: () -> Unit,
    onRecenter: () -> Unit,
    onExpand: () -> Unit,
    expanded: Boolean
) {
    // Starts as "loading" and is updated only by the host's callback.
    val tileState = remember { mutableStateOf("loading") }
    val context = LocalContext.current

    // Defer mounting the map until two frames have been drawn.
    val mountMap = remember(context) { mutableStateOf(false) }
    // Restarts whenever visible changes. Once mountMap is true it is never reset here, so hiding
    // the card keeps the host alive.
    LaunchedEffect(context, visible) {
        if (visible && !mountMap.value) {
            withFrameNanos { }
            withFrameNanos { }
            mountMap.value = true
        }
    }

    val lightMap = LocalLightAppearance.current
    val mapView = if (mountMap.value) {
        // Keyed only on context and light appearance, so a change of appearance builds a new host.
        // Focus and threeD are read once here; later changes to them do not rebuild it.
        remember(context, lightMap) {
            // Prefers a valid GPS position, then a valid destination, then the first route point.
            // That point is not checked with valid(), and focus may be null when all three are
            // missing.
            val focus = position?.takeIf { it.valid() } ?: destination?.takeIf { it.valid() } ?: data?.route?.firstOrNull()
            EscortMapHost(context, focus, threeD, lightMap) { tileState.value = it }
        }
    } else null

    val lifecycleOwner = LocalLifecycleOwner.current
    // The map runs only while the card is visible and the lifecycle is at least RESUMED. Keying on
    // mapView and visible re-evaluates this when the host appears or visibility flips.
    DisposableEffect(mapView, lifecycleOwner, visible) {
        val observer = LifecycleEventObserver { _, _ ->
            mapView?.setActive(visible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Applies the current state now rather than waiting for the next lifecycle event.
        mapView?.setActive(visible && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Deactivates the old host when keys change or the card leaves composition, so a
            // replaced or hidden map stops.
            mapView?.setActive(false)
        }
    }

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Purple.copy(alpha = .80f))
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Weight gives the map all height left above the metrics row. Clipping keeps map
            // drawing inside that area.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f).clipToBoundsCompat()) {
                NavigationMap(
                    fillHeight = !expanded,
                    mapView = mapView,
                    data = data,
                    position = position,
                    destination = destination,
                    progress = progress,
                    gpsAvailable = gpsAvailable,
                    threeD = threeD,
                    recenter = recenter,
                    heading = heading,
                    instruction = instruction,
                    arrow = arrow,
                    status = status,
                    tileState = tileState.value,
                    onThreeDChange = onThreeD,
                    onRecenter = onRecenter,
                    overlayExpand = onExpand
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(appearanceColor(Color(0xFF101829), LightCard))
                    .padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MapMetric(distance, "Distance", Modifier.weight(1f))
                // Thin dividers separate the three equal-weight metrics.
                Box(Modifier.width(1.dp).height(32.dp).background(Soft.copy(alpha = .28f)))
                MapMetric(remaining, "Restant", Modifier.weight(1f))
                Box(Modifier.width(1.dp).height(32.dp).background(Soft.copy(alpha = .28f)))
                MapMetric(margin, "Marge sécurité", Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun MapMetric(
    value: String,
    label: String,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            value,
            color = Green,
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        // Two lines allow longer labels such as "Marge sécurité" to wrap instead of being cut.
        Text(
            label,
            color = LightMutedText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

private fun Modifier.clipToBoundsCompat(): Modifier =
    this.clipToBounds()
