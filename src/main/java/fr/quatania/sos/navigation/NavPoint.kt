/*
 * Latitude and longitude pair; valid() keeps latitude inside the Web Mercator limit.
 */
package fr.quatania.sos.navigation

import kotlin.math.abs

data class NavPoint(val lat: Double, val lng: Double) {
    fun valid() = !lat.isNaN() && !lng.isNaN() && abs(lat) <= 85.051129 && abs(lng) <= 180.0
}
