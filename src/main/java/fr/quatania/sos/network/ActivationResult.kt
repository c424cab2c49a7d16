package fr.quatania.sos.network

/**
 * What activation hands back: the phone's id and bearer token at the centre, plus the labels the
 * centre may send.
 */
data class ActivationResult(
    val deviceId: String,
    val token: String,
    val serverName: String? = null,
    val activationLabel: String? = null,
    val wsPath: String? = null,
)
