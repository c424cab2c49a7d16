/*
 * Loads the map context for one event and rejects a reply that describes another event.
 */
package fr.quatania.sos.network

import fr.quatania.sos.navigation.EscortNavigationData

internal suspend fun SosApi.fetchEscortNavigation(
    eventId: String,
    token: String,
): EscortNavigationData {
    // Only 1 to 64 letters, digits, '_' or '-' pass, so the id cannot add path or query text.
    require(eventId.matches(Regex("[A-Za-z0-9_-]{1,64}")))
    val response = get("/api/mobile/events/$eventId/map-context", token)
    val navigation = EscortNavigationData.parse(response)
    check(navigation.eventId == eventId) { "Mauvais contexte cartographique" }
    return navigation
}
