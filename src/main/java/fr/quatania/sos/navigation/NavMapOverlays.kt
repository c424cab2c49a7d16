package fr.quatania.sos.navigation

/** The GeoJSON texts that the navigation map draws: route, safe zones and vigilance zones. */
internal data class NavMapOverlays(
    val routeGeoJson: String,
    val safeZonesGeoJson: String,
    val vigilanceGeoJson: String,
)
