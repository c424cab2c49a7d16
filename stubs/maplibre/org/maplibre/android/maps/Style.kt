// Stand-in for MapLibre Android's org.maplibre.android.maps.Style and Style.Builder: the loaded
// style's URI and JSON, its layers (those of the style file, then those the code adds) and its
// sources (the style file's, then the code's GeoJSON sources), kept in order for reading back.
package org.maplibre.android.maps

import org.json.JSONObject
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String, styleJson: JSONObject) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    val json: String = styleJson.toString()
    private val layerList = mutableListOf<Layer>()
    private val sourceMap = LinkedHashMap<String, Source>()

    init {
        styleJson.optJSONObject("sources")?.keys()?.forEach { id -> sourceMap[id] = Source(id) }
        val layers = styleJson.optJSONArray("layers")
        for (index in 0 until (layers?.length() ?: 0)) {
            val item = layers!!.getJSONObject(index)
            val id = item.getString("id")
            val source = item.optString("source")
            layerList += when (item.optString("type")) {
                "fill" -> FillLayer(id, source)
                "line" -> LineLayer(id, source)
                "circle" -> CircleLayer(id, source)
                "symbol" -> SymbolLayer(id, source)
                else -> Layer(id, source)
            }
        }
    }

    val layers: List<Layer> get() = layerList.toList()
    val sources: List<Source> get() = sourceMap.values.toList()

    fun addSource(source: Source) {
        check(!sourceMap.containsKey(source.id)) { "Source ${source.id} already exists" }
        sourceMap[source.id] = source
    }

    fun getSource(id: String): Source? = sourceMap[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourceMap[id] as? T

    fun addLayer(layer: Layer) {
        check(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        layerList += layer
    }

    /** Inserts the layer just below the named one, or on top when that layer is not there. */
    fun addLayerBelow(layer: Layer, below: String) {
        check(layerList.none { it.id == layer.id }) { "Layer ${layer.id} already exists" }
        val index = layerList.indexOfFirst { it.id == below }
        if (index < 0) layerList += layer else layerList.add(index, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }
}
