/*
 * Converts favourite escort addresses to and from a JSON array string. Parsing is lenient: invalid
 * JSON yields an empty list, and entries lacking a label or finite coordinates are dropped.
 * Encoding writes the same six keys that parsing reads.
 */
package fr.quatania.sos

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Any exception, such as text that is not a JSON array, is caught and turned into an empty list.
 */
fun parseEscortFavorites(raw: String): List<EscortFavoriteAddress> = runCatching {
    val array = JSONArray(raw)
    (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        // The NaN default makes a missing or non-numeric coordinate fail the isFinite check below.
        val latitude = item.optDouble("latitude", Double.NaN)
        val longitude = item.optDouble("longitude", Double.NaN)
        val label = item.optString("label").trim()
        if (latitude.isFinite() && longitude.isFinite() && label.isNotBlank()) {
            EscortFavoriteAddress(
                id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                label = label,
                address = item.optString("address").trim(),
                latitude = latitude,
                longitude = longitude,
                pinned = item.optBoolean("pinned")
            )
        } else {
            null
        }
    }
}.getOrDefault(emptyList())

fun encodeEscortFavorites(favorites: List<EscortFavoriteAddress>): String {
    val array = JSONArray()
    favorites.forEach { favorite ->
        array.put(
            JSONObject()
                .put("id", favorite.id)
                .put("label", favorite.label)
                .put("address", favorite.address)
                .put("latitude", favorite.latitude)
                .put("longitude", favorite.longitude)
                .put("pinned", favorite.pinned)
        )
    }
    return array.toString()
}
