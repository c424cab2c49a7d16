// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraUpdate and CameraUpdateFactory:
// an update computes the camera position that MapLibreMap.moveCamera/easeCamera then keeps.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { position }

    /** Moves the target and zoom, keeping the map's current bearing and tilt. */
    @JvmStatic
    fun newLatLngZoom(target: LatLng, zoom: Double): CameraUpdate = CameraUpdate { map ->
        CameraPosition.Builder(map.cameraPosition).target(target).zoom(zoom).build()
    }
}
