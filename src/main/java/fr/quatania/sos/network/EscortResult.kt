package fr.quatania.sos.network

/**
 * An escort (or vigilance period) as the centre describes it when it starts or is still active.
 */
data class EscortResult(
    val escortSessionId: String,
    val eventId: String,
    val status: String,
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String?,
    val destinationLat: Double,
    val destinationLng: Double,
    val distanceMeters: Int,
    val estimatedDurationMinutes: Int,
    val safetyMarginMinutes: Int,
    val estimatedArrivalAt: String,
    val safetyDeadlineAt: String,
    val startedAt: String,
    val remainingSeconds: Int,
    val transportMode: String,
    val riskScore: Int,
    val riskLevel: String,
    val checkInRequired: Boolean,
    val centerClosedPendingSafety: Boolean,
    val checkInRequestedAt: String?,
    val checkInRespondedAt: String?,
)
