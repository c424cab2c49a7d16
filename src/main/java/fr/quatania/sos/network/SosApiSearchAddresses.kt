/*
 * Looks up address suggestions for free text through the public Photon geocoder rather than the
 * app's own server, and turns each returned GeoJSON feature into a labelled point. A non-success
 * HTTP status or a reply without a "features" array yields an empty list instead of an exception.
 */
package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal suspend fun SosApi.searchAddresses(query: String, latitude: Double?, longitude: Double?): List<AddressSuggestion> = withContext(Dispatchers.IO) {
        val encodedQuery = URLEncoder.encode(query.trim(), StandardCharsets.UTF_8.name())
        // Proximity biasing needs both coordinates; if either is null, both parameters are left
        // out.
        val proximity = if (latitude != null && longitude != null) "&lat=$latitude&lon=$longitude" else ""
        // The query was trimmed before encoding, and at most five French-language results are
        // requested.
        val request = Request.Builder()
            .url("https://photon.komoot.io/api/?q=$encodedQuery&lang=fr&limit=5$proximity")
            .header("User-Agent", "ExampleSos-Android/0.3.3")
            .get()
            .build()
        // use closes the response on every exit, including the early returns inside it.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            val body = JSONObject(response.body?.string().orEmpty())
            val features = body.optJSONArray("features") ?: return@withContext emptyList()
            (0 until features.length()).mapNotNull { index ->
                val feature = features.optJSONObject(index) ?: return@mapNotNull null
                val geometry = feature.optJSONObject("geometry") ?: return@mapNotNull null
                // A coordinates array with fewer than two numbers gives NaN from optDouble, and
                // such suggestions are removed by the final finiteness filter.
                val coordinates = geometry.optJSONArray("coordinates") ?: return@mapNotNull null
                // With no properties every optString below yields an empty string, so the label is
                // blank and the feature is dropped.
                val properties = feature.optJSONObject("properties") ?: JSONObject()
                val streetLine = listOf(properties.optString("housenumber"), properties.optString("street"))
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                val city = properties.optString("city").ifBlank { properties.optString("locality") }
                // Example: name "Mairie", housenumber "2", street "rue Haute", postcode "75001",
                // blank city and locality "Paris" give "Mairie, 2 rue Haute, 75001, Paris";
                // distinct drops a part equal to an earlier one.
                val label = listOf(properties.optString("name"), streetLine, properties.optString("postcode"), city)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(", ")
                // GeoJSON coordinates are ordered [longitude, latitude]
                if (label.isBlank()) null
                else AddressSuggestion(label, coordinates.optDouble(1), coordinates.optDouble(0))
            }.filter { it.lat?.isFinite() == true && it.lng?.isFinite() == true }
        }
    }
