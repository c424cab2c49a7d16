/*
 * Sends a safe zone's type, label, address, coordinates and radius to the server on the IO
 * dispatcher. It returns the zone the server sends back, parsed from the reply's "safe_zone"
 * object.
 */
package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun SosApi.saveSafeZone(zoneType: String, label: String, address: String, latitude: Double, longitude: Double, radiusMeters: Int, safeZoneId: String?, token: String): SafeZone = withContext(Dispatchers.IO) {
        val jsonBody = JSONObject()
            .put("zone_type", zoneType)
            .put("label", label)
            .put("address", address)
            .put("lat", latitude)
            .put("lng", longitude)
            .put("radius_meters", radiusMeters)
        val requestBody = jsonBody.toString().toRequestBody(json)
        // A new zone is created with a POST, an existing one is replaced with a PUT
        val result = if (safeZoneId == null) {
            call("/api/mobile/safe-zones", requestBody, token)
        } else {
            call("/api/mobile/safe-zones/$safeZoneId", requestBody, token, method = "PUT")
        }
        // The result is built from the server's reply, not from the arguments; a reply without a
        // "safe_zone" object makes getJSONObject throw a JSONException.
        parseSafeZone(result.getJSONObject("safe_zone"))
    }
