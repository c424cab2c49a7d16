/*
 * Holds the outcome of one endpoint attempt: its attempt number, optional response and optional
 * error.
 */
package fr.quatania.sos.sia

data class MobileSiaAttemptDetail(
    val endpoint: String,
    val attempt: Int,
    val response: String? = null,
    val error: String? = null
)
