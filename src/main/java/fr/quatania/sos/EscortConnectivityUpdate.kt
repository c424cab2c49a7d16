package fr.quatania.sos

/**
 * Whether the escort lost its link to the centre, with the text to show.
 */
data class EscortConnectivityUpdate(
    val lost: Boolean,
    val message: String,
)
