package fr.quatania.sos

/** A saved escort destination, stored as JSON by encodeEscortFavorites. */
data class EscortFavoriteAddress(
    val id: String,
    val label: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val pinned: Boolean,
)
