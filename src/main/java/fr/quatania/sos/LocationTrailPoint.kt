package fr.quatania.sos

/** One point of the recent positions MainActivity keeps (at most 40, about 2 m apart). */
data class LocationTrailPoint(
    val latitude: Double,
    val longitude: Double,
)
