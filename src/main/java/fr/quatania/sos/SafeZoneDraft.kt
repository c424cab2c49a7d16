package fr.quatania.sos

/**
 * A safe zone as the editor hands it to MainActivity.saveSafeZone: a new zone when id is null,
 * otherwise the changes to that zone.
 */
data class SafeZoneDraft(
    val id: String?,
    val zoneType: String,
    val label: String,
    val address: String?,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
)
