/*
 * Immutable value holding a destination, its coordinates, a safety margin in minutes, and an
 * optional duration and route profile.
 */
package fr.quatania.sos

data class EscortDraft(
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String?,
    val destinationLat: Double,
    val destinationLng: Double,
    val safetyMarginMinutes: Int,
    val estimatedDurationMinutes: Int? = null,
    val routeProfile: String? = null
)
