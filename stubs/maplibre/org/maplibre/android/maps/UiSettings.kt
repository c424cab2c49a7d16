// Stand-in for MapLibre Android's org.maplibre.android.maps.UiSettings: the flags the code sets,
// kept for reading back (the stand-in draws no logo, compass or gestures).
package org.maplibre.android.maps

class UiSettings {
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isCompassEnabled = true
    var isTiltGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isDoubleTapGesturesEnabled = true
    var isQuickZoomGesturesEnabled = true
}
