/*
 * Handles map taps by moving the marker to the tapped point, animating the camera there,
 * redrawing, and reporting the latitude and longitude. Long presses are left unhandled.
 */
package fr.quatania.sos

import androidx.compose.runtime.State
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class MarkerMapEvents(
    private val marker: Marker,
    private val mapView: MapView,
    private val currentOnPointSelected: State<(Double, Double) -> Unit>,
) : MapEventsReceiver {
    override fun singleTapConfirmedHelper(point: GeoPoint): Boolean {
        marker.position = point
        mapView.controller.animateTo(point)
        mapView.invalidate()
        // Reads the callback through State when the tap happens, so the latest lambda runs rather
        // than one captured at construction.
        currentOnPointSelected.value(point.latitude, point.longitude)
        return true
    }

    /**
     * Returning false leaves long presses to other receivers.
     */
    override fun longPressHelper(point: GeoPoint): Boolean = false
}
