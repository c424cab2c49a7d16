/*
 * Starts an escort by posting the destination, start position and device state, then maps the JSON
 * reply with toEscortResult. The body is built in one chain and stamped with CenterClock time for
 * this baseUrl.
 */
package fr.quatania.sos.network

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Nullable arguments (accuracy, battery, estimatedDurationMinutes, routeProfile) go to
 * JSONObject.put as null, which removes the key. A null battery is therefore left out of the body
 * rather than sent as JSON null.
 */
internal suspend fun SosApi.startEscort(
    deviceId: String,
    destinationType: String,
    destinationLabel: String,
    destinationAddress: String,
    destinationLat: Double,
    destinationLng: Double,
    startLat: Double,
    startLng: Double,
    accuracy: Float?,
    gpsReliability: String,
    battery: Int?,
    networkType: String,
    localHour: Int,
    estimatedDurationMinutes: Int?,
    safetyMarginMinutes: Int,
    routeProfile: String?,
    token: String,
): EscortResult = withContext(Dispatchers.IO) {
    // The timestamp is Instant.toString of CenterClock millis, so the server receives ISO-8601 UTC
    // text. Any failure in call or toEscortResult propagates to the caller.
    call("/api/mobile/escort/start", JSONObject().put("device_id", deviceId).put("destination_type", destinationType).put("destination_label", destinationLabel).put("destination_address", destinationAddress).put("destination_lat", destinationLat).put("destination_lng", destinationLng).put("start_lat", startLat).put("start_lng", startLng).put("accuracy", accuracy).put("gps_reliability", gpsReliability).put("battery", battery).put("network_type", networkType).put("local_hour", localHour).put("estimated_duration_minutes", estimatedDurationMinutes).put("safety_margin_minutes", safetyMarginMinutes).put("route_profile", routeProfile).put("timestamp", Instant.ofEpochMilli(CenterClock.nowMillis(baseUrl)).toString()).toString().toRequestBody(json), token).toEscortResult()
}
