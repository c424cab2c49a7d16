package fr.quatania.sos.location

/**
 * Reliability class of a position fix, from its accuracy and age (see classifyGpsReliability).
 * The name is what the app sends to the centre as gps_reliability.
 */
enum class GpsReliability {
    RELIABLE,
    DEGRADED,
    LOST,
}
