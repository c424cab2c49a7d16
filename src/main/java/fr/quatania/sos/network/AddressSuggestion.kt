package fr.quatania.sos.network

/**
 * One address found by a search; lat and lng are null when the provider gave no position.
 */
data class AddressSuggestion(
    val label: String,
    val lat: Double?,
    val lng: Double?,
    val provider: String = "local",
    val confidence: Float = 0.5f,
)
