package fr.quatania.sos

/**
 * Only message is required. action and eventId stay null when the update carries neither.
 */
data class SafeeCaseUpdate(
    val message: String,
    val action: String? = null,
    val eventId: String? = null
)
