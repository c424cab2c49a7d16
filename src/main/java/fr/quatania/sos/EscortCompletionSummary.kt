package fr.quatania.sos

/**
 * What the end-of-escort card shows; encodeEscortCompletionSummary stores it as JSON and
 * parseEscortCompletionSummary reads it back.
 */
data class EscortCompletionSummary(
    val destinationType: String,
    val destinationLabel: String,
    val destinationAddress: String,
    val durationSeconds: Long,
    val distanceMeters: Int,
    val arrivedAt: Long,
)
