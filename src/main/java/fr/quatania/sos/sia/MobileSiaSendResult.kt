/*
 * Records how a send ended: a status string, an attempt count, the ack payload or error, the
 * endpoint and receiver address, the account, the frame, and a per-attempt detail list. toJson
 * turns it into a JSONObject with snake_case keys and nests each detail in a "details" array.
 * fromJson reads that same shape back. A round trip loses created_at, which is written but never
 * read. It also turns a receiver port of zero or below into null.
 */
package fr.quatania.sos.sia

import org.json.JSONArray
import org.json.JSONObject

data class MobileSiaSendResult(
    val status: String,
    val attempts: Int,
    val ackPayload: String?,
    val error: String?,
    val endpoint: String?,
    val receiverIp: String?,
    val receiverPort: Int?,
    val account: String,
    val frame: String,
    val hasOsmUrl: Boolean,
    val details: List<MobileSiaAttemptDetail>
) {
    /**
     * The comparison is exact and case-sensitive, so a status of "ack" or "" counts as not
     * acknowledged.
     */
    val acknowledged: Boolean get() = status == "ACK"

    /**
     * With org.json, putting a null value removes the key, so null fields such as ackPayload or
     * receiverPort are left out of the object rather than stored as JSON null.
     */
    fun toJson(): JSONObject {
        val array = JSONArray()
        details.forEach { detail ->
            array.put(
                JSONObject()
                    .put("endpoint", detail.endpoint)
                    .put("attempt", detail.attempt)
                    .put("response", detail.response)
                    .put("error", detail.error)
            )
        }

        // created_at is the clock at the moment of serialization, so two calls on the same result
        // give different values.
        return JSONObject()
            .put("status", status)
            .put("attempts", attempts)
            .put("ack_payload", ackPayload)
            .put("error", error)
            .put("endpoint", endpoint)
            .put("receiver_ip", receiverIp)
            .put("receiver_port", receiverPort)
            .put("account", account)
            .put("frame", frame)
            .put("has_osm_url", hasOsmUrl)
            .put("details", array)
            .put("created_at", System.currentTimeMillis())
    }

    companion object {
        /**
         * Any parse failure is caught by runCatching and yields null. Missing string keys such as
         * status, account or frame read as empty strings, not null.
         */
        fun fromJson(raw: String?): MobileSiaSendResult? {
            if (raw.isNullOrBlank()) return null
            return runCatching {
                val json = JSONObject(raw)
                // receiverPort is kept only when positive: a missing key or a stored 0 both come
                // back as null.
                MobileSiaSendResult(
                    status = json.optString("status"),
                    attempts = json.optInt("attempts", 0),
                    ackPayload = json.optNullableString("ack_payload"),
                    error = json.optNullableString("error"),
                    endpoint = json.optNullableString("endpoint"),
                    receiverIp = json.optNullableString("receiver_ip"),
                    receiverPort = json.optInt("receiver_port", 0).takeIf { it > 0 },
                    account = json.optString("account"),
                    frame = json.optString("frame"),
                    hasOsmUrl = json.optBoolean("has_osm_url", false),
                    details = buildList {
                        // A missing or non-array "details" key gives an empty list, not a failure.
                        val array = json.optJSONArray("details") ?: JSONArray()
                        for (i in 0 until array.length()) {
                            // Entries that are not objects are skipped silently, so ["x", {...}]
                            // yields one detail. A missing attempt field reads as 0.
                            val item = array.optJSONObject(i) ?: continue
                            add(
                                MobileSiaAttemptDetail(
                                    endpoint = item.optString("endpoint"),
                                    attempt = item.optInt("attempt"),
                                    response = item.optNullableString("response"),
                                    error = item.optNullableString("error")
                                )
                            )
                        }
                    }
                )
            }.getOrNull()
        }
    }
}
