package fr.quatania.sos.network

/**
 * A place where the user feels safe (home, work...), a circle of radiusMeters around lat/lng.
 */
data class SafeZone(
    val id: String,
    val zoneType: String,
    val label: String,
    val address: String?,
    val lat: Double,
    val lng: Double,
    val radiusMeters: Int,
    val source: String,
    val systemManaged: Boolean,
    val canDelete: Boolean,
)
