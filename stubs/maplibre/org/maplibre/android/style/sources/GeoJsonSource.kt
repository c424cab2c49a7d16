// Stand-in for MapLibre Android's org.maplibre.android.style.sources.Source and GeoJsonSource: a
// source id and, for GeoJSON sources, the last GeoJSON text the code set.
package org.maplibre.android.style.sources

open class Source(val id: String)

class GeoJsonSource @JvmOverloads constructor(id: String, geoJson: String? = null) : Source(id) {
    var geoJson: String? = geoJson
        private set

    fun setGeoJson(json: String) {
        geoJson = json
    }
}
