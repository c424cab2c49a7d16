// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMapOptions: keeps the initial
// camera and the texture-mode flag that MapView reads.
package org.maplibre.android.maps

import android.content.Context
import android.util.AttributeSet
import org.maplibre.android.camera.CameraPosition

class MapLibreMapOptions {
    var camera: CameraPosition? = null
        private set
    var textureMode: Boolean = false
        private set

    fun camera(position: CameraPosition) = apply { camera = position }
    fun textureMode(enabled: Boolean) = apply { textureMode = enabled }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun createFromAttributes(context: Context, attrs: AttributeSet? = null) = MapLibreMapOptions()
    }
}
