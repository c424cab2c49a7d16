/*
 * Pairs a chat open flag with an optional message, both defaulted.
 */
package fr.quatania.sos

data class MobileChatUpdate(
    val open: Boolean = false,
    val message: MobileChatMessage? = null,
)
