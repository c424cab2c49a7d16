// Stand-in for MapLibre Android's org.maplibre.android.camera.CameraPosition and its Builder: the
// camera's target, zoom, bearing and tilt as the code sets them.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Unlike MapLibre's CameraPosition, this one keeps no padding, and its Builder cannot set any.
 */
class CameraPosition(
    @JvmField val target: LatLng?,
    @JvmField val zoom: Double,
    @JvmField val tilt: Double,
    @JvmField val bearing: Double,
) {
    class Builder() {
        private var target: LatLng? = null
        private var zoom = 0.0
        private var tilt = 0.0
        private var bearing = 0.0

        constructor(previous: CameraPosition) : this() {
            target = previous.target; zoom = previous.zoom; tilt = previous.tilt; bearing = previous.bearing
        }

        fun target(value: LatLng?) = apply { target = value }
        fun zoom(value: Double) = apply { zoom = value }
        fun bearing(value: Double) = apply { bearing = value }
        fun tilt(value: Double) = apply { tilt = value }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }

    companion object {
        @JvmField
        val DEFAULT = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
    }
}
