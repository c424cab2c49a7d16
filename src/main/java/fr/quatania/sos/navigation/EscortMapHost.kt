package fr.quatania.sos.navigation

import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng

private const val POSITION_ANIMATION_MS = 950

fun escortBaseMapStyle(light: Boolean): String =
    if (light) "asset://navigation/style-light.json" else "asset://navigation/style.json"

/**
 * The tilted view zooms in slightly (16.4 instead of 16.0) and leans 55 degrees. The flat view
 * stays at tilt 0.
 */
internal fun cameraPosition(point: NavPoint, tilted: Boolean, bearing: Double): CameraPosition =
    CameraPosition.Builder()
        .target(LatLng(point.lat, point.lng))
        .zoom(if (tilted) 16.4 else 16.0)
        .bearing(bearing)
        .tilt(if (tilted) 55.0 else 0.0)
        .build()
