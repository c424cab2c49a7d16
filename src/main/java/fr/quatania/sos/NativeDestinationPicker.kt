package fr.quatania.sos

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/** Centre of France, shown zoomed out while neither a destination nor a position is known. */
internal val DefaultPickerCenter = GeoPoint(46.6, 2.4)

/**
 * osmdroid map in which a tap places the destination marker and reports its latitude and
 * longitude. The marker and the centre follow latitude/longitude when the caller changes them.
 */
@Composable
fun NativeDestinationPicker(
    latitude: Double?,
    longitude: Double?,
    onDestinationSelected: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read at tap time by MarkerMapEvents, so the latest callback is used.
    val currentOnPointSelected = rememberUpdatedState(onDestinationSelected)
    val point = if (latitude != null && longitude != null) GeoPoint(latitude, longitude) else null
    val mapView = remember(context) {
        // osmdroid's tile servers refuse requests without a user agent.
        Configuration.getInstance().userAgentValue = context.packageName
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            controller.setZoom(if (point != null) 16.0 else 5.0)
            controller.setCenter(point ?: DefaultPickerCenter)
        }
    }
    val marker = remember(mapView) {
        Marker(mapView).apply {
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = "Destination"
            position = point ?: DefaultPickerCenter
        }
    }
    DisposableEffect(mapView) {
        mapView.overlays.add(MapEventsOverlay(MarkerMapEvents(marker, mapView, currentOnPointSelected)))
        mapView.overlays.add(marker)
        mapView.onResume()
        MapViewDisposer(mapView)
    }
    LaunchedEffect(latitude, longitude) {
        point?.let {
            marker.position = it
            mapView.controller.setCenter(it)
        }
    }
    AndroidView(
        factory = { mapView },
        modifier = modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)),
        update = MapInvalidator,
    )
}
