/*
 * Normalizes headings to the 0–360 range, derives a compass heading from a 3×3 rotation matrix,
 * and computes how far to rotate a navigation arrow against the map camera's bearing.
 */
package fr.quatania.sos.navigation

import kotlin.math.atan2

/**
 * Kotlin's % keeps the sign, so -30 % 360 is -30; adding 360 and taking the remainder again gives
 * 330.
 */
internal fun normalizeHeading(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0

internal fun magneticScreenHeading(matrix: FloatArray): Double? {
    if (matrix.size != 9 || matrix.any { !it.isFinite() }) return null
    // When the screen's Y axis points nearly straight up or down (its horizontal length is under
    // 0.35), the negated Z-axis components take its place.
    val yAxisVertical = kotlin.math.hypot(matrix[1].toDouble(), matrix[4].toDouble()) < 0.35
    val east = if (yAxisVertical) -matrix[2].toDouble() else matrix[1].toDouble()
    val north = if (yAxisVertical) -matrix[5].toDouble() else matrix[4].toDouble()
    if (kotlin.math.hypot(east, north) < 0.1) return null
    return normalizeHeading(atan2(east, north).let { Math.toDegrees(it) })
}

internal fun navigationArrowRotation(cameraBearing: Double, phoneHeading: Double?, routeHeading: Double): Float {
    val phoneBearing = phoneHeading?.takeIf { it.isFinite() } ?: routeHeading.takeIf { it.isFinite() } ?: 0.0
    val map = cameraBearing.takeIf { it.isFinite() } ?: 0.0
    return bearingDelta(map, phoneBearing).toFloat()
}
