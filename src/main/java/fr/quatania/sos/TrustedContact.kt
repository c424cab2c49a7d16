package fr.quatania.sos

/**
 * One trusted contact as TrustedContacts.kt reads and writes it. The message defaults to empty,
 * and relation and note are optional.
 */
internal data class TrustedContact(
    val name: String,
    val phone: String,
    val message: String = "",
    val relation: String? = null,
    val note: String? = null
)
