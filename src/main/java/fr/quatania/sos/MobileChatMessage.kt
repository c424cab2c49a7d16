package fr.quatania.sos

/**
 * One chat message, from the centre or from this phone; sentAt is kept as the text it arrived in.
 */
data class MobileChatMessage(
    val id: String,
    val sender: String,
    val text: String,
    val sentAt: String,
)
