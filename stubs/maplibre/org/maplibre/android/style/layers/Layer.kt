// Stand-in for MapLibre Android's org.maplibre.android.style.layers (Layer, FillLayer, LineLayer,
// CircleLayer, SymbolLayer, PropertyValue): each layer keeps its id, its source id and the paint
// and layout properties the code sets, by their style-spec names.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String, val sourceId: String) {
    private val propertyMap = LinkedHashMap<String, Any?>()

    val properties: Map<String, Any?> get() = propertyMap.toMap()

    fun setProperties(vararg properties: PropertyValue<*>) {
        properties.forEach { propertyMap[it.name] = it.value }
    }

    fun withProperties(vararg properties: PropertyValue<*>): Layer = apply { setProperties(*properties) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId)

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)
