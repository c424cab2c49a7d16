/*
 * Tears down an osmdroid map when its Compose effect is disposed: it pauses the map, removes all
 * overlays, then detaches it.
 */
package fr.quatania.sos

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

internal class MapViewDisposer(private val mapView: MapView) : DisposableEffectResult {
    override fun dispose() {
        mapView.onPause()
        mapView.overlays.clear()
        mapView.onDetach()
    }
}
