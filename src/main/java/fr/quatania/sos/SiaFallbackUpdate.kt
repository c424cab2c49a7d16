package fr.quatania.sos

/**
 * The mobile SIA DC-09 fallback state shown to the user; active is false once the centre is back.
 */
data class SiaFallbackUpdate(
    val active: Boolean,
    val message: String,
)
