package fr.quatania.sos

/**
 * A question from the centre asking whether the user can speak; id is the request id the answer
 * echoes.
 */
data class SpeakRequest(
    val id: String,
    val question: String,
)
