/*
 * Immutable record of a detection time, an optional battery value, a message and an optional
 * action.
 */
package fr.quatania.sos

data class BluButtonUpdate(
    val detectedAt: Long,
    val battery: Int?,
    val message: String,
    val action: String? = null,
)
