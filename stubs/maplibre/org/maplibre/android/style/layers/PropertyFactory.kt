// Stand-in for MapLibre Android's org.maplibre.android.style.layers.PropertyFactory: builds the
// property values (named as in the MapLibre style spec) that the code sets on its layers.
package org.maplibre.android.style.layers

/**
 * Only plain-value overloads exist here; MapLibre's factory also takes Expression values.
 */
object PropertyFactory {
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue<Any>("circle-color", value)
    /**
     * An Int colour is kept as the Int itself here, whereas MapLibre's factory turns it into an
     * rgba() string.
     */
    @JvmStatic fun circleColor(value: Int) = PropertyValue<Any>("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue<Any>("circle-stroke-color", value)
    @JvmStatic fun circleStrokeColor(value: Int) = PropertyValue<Any>("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun textField(value: String) = PropertyValue("text-field", value)
    @JvmStatic fun textSize(value: Float) = PropertyValue("text-size", value)
    @JvmStatic fun textFont(value: Array<String>) = PropertyValue("text-font", value)
    @JvmStatic fun textColor(value: String) = PropertyValue("text-color", value)
    @JvmStatic fun textHaloColor(value: String) = PropertyValue("text-halo-color", value)
    @JvmStatic fun textHaloWidth(value: Float) = PropertyValue("text-halo-width", value)
}
