package fr.quatania.sos

/**
 * The centre closed the help request eventId.
 */
data class HelpRequestClosedUpdate(
    val eventId: String,
    val message: String,
)
