package fr.quatania.sos

/**
 * The escort deadline passed and an automatic SOS runs on eventId.
 */
data class EscortTimeoutUpdate(
    val eventId: String,
    val message: String,
)
