/*
 * Fetches safe zones, filtered by position only when both coordinates are known.
 */
package fr.quatania.sos.network

import org.json.JSONArray

internal suspend fun SosApi.fetchSafeZones(
    latitude: Double?,
    longitude: Double?,
    token: String,
): List<SafeZone> {
    val query = if (latitude != null && longitude != null) {
        "?latitude=$latitude&longitude=$longitude"
    } else {
        ""
    }
    val array = get("/api/mobile/safe-zones$query", token)
        .optJSONArray("safe_zones") ?: JSONArray()
    // A missing array gives an empty list, and any entry that is not a JSON object is skipped
    // instead of failing the whole list.
    return (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let { parseSafeZone(it) }
    }
}
