package fr.quatania.sos

/**
 * The escort's transport mode and risk as last reported by the centre, and whether a check-in is
 * awaited.
 */
data class EscortRiskUpdate(
    val transportMode: String,
    val riskScore: Int,
    val riskLevel: String,
    val checkInRequired: Boolean,
)
