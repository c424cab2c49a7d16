/*
 * Posts the device's emergency contacts as one string field, not a JSON array, and returns the
 * parsed reply.
 */
package fr.quatania.sos.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun SosApi.updateEmergencyContacts(deviceId: String, contacts: String, token: String): JSONObject =
    withContext(Dispatchers.IO) {
        call(
            "/api/mobile/device/contacts",
            JSONObject().put("device_id", deviceId).put("emergency_contacts", contacts).toString().toRequestBody(json),
            token,
        )
    }
