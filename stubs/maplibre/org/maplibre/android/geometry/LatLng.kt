// Stand-in for MapLibre Android's org.maplibre.android.geometry.LatLng: a latitude/longitude pair.
package org.maplibre.android.geometry

data class LatLng(var latitude: Double = 0.0, var longitude: Double = 0.0)
