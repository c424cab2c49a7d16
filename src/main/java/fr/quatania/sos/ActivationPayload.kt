package fr.quatania.sos

/** What the activation QR code or the typed payload gives: the code and the server to activate against. */
data class ActivationPayload(
    val activationCode: String,
    val apiBaseUrl: String,
)

