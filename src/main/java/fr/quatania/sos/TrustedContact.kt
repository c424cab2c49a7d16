package fr.quatania.sos

/**
 * Visible only inside this file. The message defaults to empty, and relation and note are
 * optional.
 */
private data class TrustedContact(
    val name: String,
    val phone: String,
    val message: String = "",
    val relation: String? = null,
    val note: String? = null
)
