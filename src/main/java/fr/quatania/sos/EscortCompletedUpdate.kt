package fr.quatania.sos

/**
 * An escort or vigilance period ended; the summary is also stored as JSON.
 */
data class EscortCompletedUpdate(
    val summary: EscortCompletionSummary,
)
