package fr.quatania.sos.navigation

/** A safe, aid or vigilance zone of an escort's navigation; geometry is GeoJSON text. */
data class NavZone(
    val id: String,
    val kind: String,
    val label: String,
    val geometry: String,
)
