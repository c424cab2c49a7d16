package fr.quatania.sos

/**
 * The centre closed the SOS or escort (eventType) and a safety confirmation is awaited.
 */
data class ProtectionPurgedUpdate(
    val eventType: String,
    val message: String,
)
