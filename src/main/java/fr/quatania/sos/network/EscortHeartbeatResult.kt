/*
 * Immutable snapshot of an escort session as parsed from a server message, with defaults for each
 * optional field so a sparse payload still yields a complete value.
 */
package fr.quatania.sos.network

data class EscortHeartbeatResult(
    val status: String,
    val sessionStatus: String,
    val remainingSeconds: Int = 0,
    val silentPanic: Boolean = false,
    val events: List<String> = emptyList(),
    val transportMode: String = "AUTO_UNKNOWN",
    val riskScore: Int = 0,
    val riskLevel: String = "NORMAL",
    val checkInRequired: Boolean = false,
    val checkInRequestedAt: String? = null,
    val checkInRespondedAt: String? = null,
    val escortSessionId: String? = null,
)
