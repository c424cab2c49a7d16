/*
 * Shows a MapLibre map in Compose for picking or displaying an escort destination. The MapView is
 * built once per context and set up asynchronously: its style adds a GeoJSON source and circle
 * layer for the marker. The loaded map and source are kept in Compose state, so a launched effect
 * can write the destination into the source and recenter whenever any of the three changes. A
 * disposable effect forwards host lifecycle events to the view and tears it down. Taps are
 * reported only while editable, and a failed load shows a text notice over the map.
 */
package fr.quatania.sos.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fr.quatania.sos.LocalLightAppearance
import fr.quatania.sos.AppInk
import fr.quatania.sos.appearanceColor
import fr.quatania.sos.LightCard
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Interactive map backed by MapLibre.
 * The destination marker is kept in a GeoJSON source.
 */
@Composable
fun EscortDestinationMap(
    initialCenter: LatLng,
    destination: LatLng?,
    editable: Boolean,
    onPointSelected: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lightMap = LocalLightAppearance.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Listeners registered once inside the remembered view read these holders, so they see the
    // latest editable flag and callback rather than the values captured when the view was built.
    val currentEditable = rememberUpdatedState(editable)
    val currentOnPointSelected = rememberUpdatedState(onPointSelected)
    // Fixed at first composition; later destination changes reach the camera only through the
    // launched effect below.
    val initialTarget = remember { destination ?: initialCenter }
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    val source = remember { mutableStateOf<GeoJsonSource?>(null) }
    // Set when loading fails and cleared by the next fully rendered frame, so the notice
    // disappears if a later render succeeds.
    val styleUnavailable = remember { mutableStateOf(false) }

    val view = remember(context) {
        // MapLibre must be initialized before any MapView is constructed.
        MapLibre.getInstance(context.applicationContext)
        MapView(
            context,
            MapLibreMapOptions.createFromAttributes(context).textureMode(true),
        ).apply {
            // The view's lifecycle is driven by hand here: created at once, then started, paused
            // and stopped from the observer below.
            onCreate(null)
            addOnDidFailLoadingMapListener { styleUnavailable.value = true }
            addOnDidFinishRenderingMapListener { fullyRendered ->
                if (fullyRendered) styleUnavailable.value = false
            }
            getMapAsync { loadedMap ->
                map.value = loadedMap
                loadedMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(initialTarget, 15.0),
                )
                loadedMap.uiSettings.apply {
                    isLogoEnabled = false
                    isCompassEnabled = false
                    isTiltGesturesEnabled = false
                    isRotateGesturesEnabled = false
                }
                // Returning the editable flag consumes the click only when it was reported;
                // otherwise the click passes to other handlers.
                loadedMap.addOnMapClickListener { point ->
                    if (currentEditable.value) {
                        currentOnPointSelected.value(point.latitude, point.longitude)
                    }
                    currentEditable.value
                }
                // The style is chosen from lightMap as read when the view is built, so an
                // appearance change alone does not restyle the map.
                loadedMap.setStyle(Style.Builder().fromUri(escortBaseMapStyle(lightMap))) { style ->
                    val destinationSource = GeoJsonSource("destination-point")
                    style.addSource(destinationSource)
                    style.addLayer(
                        CircleLayer("destination-marker", destinationSource.id).withProperties(
                            PropertyFactory.circleRadius(8f),
                            PropertyFactory.circleColor(0xFF7668FFu.toInt()),
                            PropertyFactory.circleStrokeColor(Color.White.toArgb()),
                            PropertyFactory.circleStrokeWidth(2f),
                        ),
                    )
                    // The source is published only after the style has loaded, so the effect never
                    // writes GeoJSON before the marker layer exists.
                    source.value = destinationSource
                }
            }
        }
    }
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The view is remembered per context, so it is destroyed together with this effect,
            // after the pause and stop that the host's lifecycle has not sent it yet.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
            view.onDestroy()
        }
    }
    // Keying on map and source reruns this once the asynchronous setup finishes, so a destination
    // passed before loading still appears.
    LaunchedEffect(map.value, source.value, destination) {
        // GeoJSON orders coordinates longitude first, so a point at latitude 48.85, longitude 2.35
        // is written as [2.35,48.85]; a null destination writes an empty FeatureCollection, which
        // removes the marker.
        source.value?.setGeoJson(
            destination?.let { "{\"type\":\"Point\",\"coordinates\":[${it.longitude},${it.latitude}]}" }
                ?: "{\"type\":\"FeatureCollection\",\"features\":[]}",
        )
        // Clearing the destination removes the marker but leaves the camera where it was.
        destination?.let { map.value?.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 15.0)) }
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(appearanceColor(Color(0xFF0D1825), LightCard)),
        contentAlignment = Alignment.TopStart,
    ) {
        AndroidView(
            factory = { view },
            modifier = Modifier.fillMaxSize(),
            update = remember(editable) {
                {
                    // Reading map.value here makes the update run again once the map loads, so the
                    // gesture flags apply even if editable was set before loading.
                    map.value?.uiSettings?.apply {
                        isScrollGesturesEnabled = editable
                        isZoomGesturesEnabled = editable
                        isDoubleTapGesturesEnabled = editable
                        isQuickZoomGesturesEnabled = editable
                    }
                }
            },
        )
        // Shown after a load failure; it sits on top of the map view.
        if (styleUnavailable.value) {
            Text(
                "Carte indisponible. Recherchez une adresse.",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .background(appearanceColor(Color(0xFF0D1825), LightCard))
                    .padding(8.dp),
                color = AppInk,
                fontSize = 12.sp,
            )
        }
    }
}
