/*
 * Holds the mobile SIA alarm settings, meaning the account, receiver, primary and secondary
 * endpoints, retry and timeout limits, and one signal rule per alarm kind, and converts them to
 * and from JSON. fromJson is lenient: a blank or unparseable input gives null, and a missing or
 * out-of-range field falls back to a default or is clamped. toJson writes the same snake_case keys
 * that fromJson reads, so a written config can be read back.
 */
package fr.quatania.sos.sia

import org.json.JSONObject

/**
 * Each MobileSiaRule pairs a qualifier, an event code, the includeV flag and an event name; sos,
 * test and the three escort signals each get their own rule and defaults.
 */
data class MobileSiaConfig(
    val enabled: Boolean,
    val disabledReason: String?,
    val mode: String,
    val account: String,
    val receiver: String,
    val prefix: String,
    val primaryHost: String,
    val primaryPort: Int,
    val secondaryHost: String,
    val secondaryPort: Int,
    val ackTimeoutMs: Int,
    val maxAttempts: Int,
    val includeTimestamp: Boolean,
    val fallbackDelayMs: Long,
    val sos: MobileSiaRule,
    val test: MobileSiaRule,
    // Escorte sortante : 3 signaux, chacun avec ses propres codes.
    val escortHeartbeat: MobileSiaRule,
    val escortTimeout: MobileSiaRule,
    val escortCancel: MobileSiaRule,
    val escortHeartbeatIntervalMs: Long,
    val clientName: String?,
    val userName: String?,
    val updatedAt: String?,
) {
    /**
     * Builds the snake_case JSON object that fromJson reads, with each rule nested as its own
     * object through ruleJson and the client and user names wrapped in small objects.
     */
    fun toJson(): JSONObject {
        // "format" and "transport" are written as constants and fromJson never reads them back; a
        // null value such as disabledReason removes its key instead of storing JSON null.
        return JSONObject()
            .put("enabled", enabled)
            .put("disabled_reason", disabledReason)
            .put("mode", mode)
            .put("format", "ADM-CID")
            .put("transport", "TCP")
            .put("account", account)
            .put("receiver", receiver)
            .put("prefix", prefix)
            .put("primary_host", primaryHost)
            .put("primary_port", primaryPort)
            .put("secondary_host", secondaryHost)
            .put("secondary_port", secondaryPort)
            .put("ack_timeout_ms", ackTimeoutMs)
            .put("max_attempts", maxAttempts)
            .put("include_timestamp", includeTimestamp)
            .put("fallback_delay_ms", fallbackDelayMs)
            .put("sos", ruleJson(sos))
            .put("test", ruleJson(test))
            .put("escort_heartbeat", ruleJson(escortHeartbeat))
            .put("escort_timeout", ruleJson(escortTimeout))
            .put("escort_cancel", ruleJson(escortCancel))
            .put("escort_heartbeat_interval_ms", escortHeartbeatIntervalMs)
            .put("client", JSONObject().put("name", clientName))
            .put("user", JSONObject().put("display_name", userName))
            .put("updated_at", updatedAt)
    }

    companion object {
        /**
         * A null, empty or whitespace-only string returns null without parsing; a string that is
         * not a valid JSON object also returns null, because runCatching absorbs the parse
         * exception.
         */
        fun fromJson(raw: String?): MobileSiaConfig? {
            if (raw.isNullOrBlank()) return null
            return runCatching { fromJson(JSONObject(raw)) }.getOrNull()
        }

        /**
         * A missing scalar takes its default, and the timing and retry values are clamped. For
         * example, ack_timeout_ms 100 becomes 500, max_attempts 0 becomes 1, and
         * escort_heartbeat_interval_ms 10000 becomes 60000.
         */
        fun fromJson(json: JSONObject?): MobileSiaConfig? {
            json ?: return null
            // Any of these sub-objects may be absent; each rule field below then falls back
            // through ?: to its own defaults, such as qualifier "1" and code "121" for sos.
            val sos = json.optJSONObject("sos")
            val test = json.optJSONObject("test")
            val escortHeartbeat = json.optJSONObject("escort_heartbeat")
            val escortTimeout = json.optJSONObject("escort_timeout")
            val escortCancel = json.optJSONObject("escort_cancel")
            // A blank prefix is replaced by "0". The ports default to 0 and are not range-checked,
            // while the hosts, account and receiver are read with optString and no fallback value.
            return MobileSiaConfig(
                enabled = json.optBoolean("enabled", false),
                disabledReason = json.optNullableString("disabled_reason"),
                mode = json.optString("mode", "TEST"),
                account = json.optString("account"),
                receiver = json.optString("receiver"),
                prefix = json.optString("prefix", "0").ifBlank { "0" },
                primaryHost = json.optString("primary_host"),
                primaryPort = json.optInt("primary_port", 0),
                secondaryHost = json.optString("secondary_host"),
                secondaryPort = json.optInt("secondary_port", 0),
                ackTimeoutMs = json.optInt("ack_timeout_ms", 5000).coerceIn(500, 60000),
                maxAttempts = json.optInt("max_attempts", 3).coerceIn(1, 10),
                includeTimestamp = json.optBoolean("include_timestamp", true),
                fallbackDelayMs = json.optLong("fallback_delay_ms", 5000L).coerceIn(1_000L, 60_000L),
                sos = MobileSiaRule(
                    qualifier = sos?.optString("qualifier", "1") ?: "1",
                    code = sos?.optString("code", "121") ?: "121",
                    includeV = sos?.optBoolean("include_v", true) ?: true,
                    event = sos?.optNullableString("event") ?: "SOS_ALARM",
                ),
                test = MobileSiaRule(
                    qualifier = test?.optString("qualifier", "1") ?: "1",
                    code = test?.optString("code", "602") ?: "602",
                    includeV = test?.optBoolean("include_v", false) ?: false,
                    event = test?.optNullableString("event") ?: "CLIENT_KEEPALIVE",
                ),
                escortHeartbeat = MobileSiaRule(
                    qualifier = escortHeartbeat?.optString("qualifier", "1") ?: "1",
                    code = escortHeartbeat?.optString("code", "602") ?: "602",
                    includeV = escortHeartbeat?.optBoolean("include_v", false) ?: false,
                    event = escortHeartbeat?.optNullableString("event") ?: "CLIENT_KEEPALIVE",
                ),
                escortTimeout = MobileSiaRule(
                    qualifier = escortTimeout?.optString("qualifier", "1") ?: "1",
                    code = escortTimeout?.optString("code", "123") ?: "123",
                    includeV = escortTimeout?.optBoolean("include_v", true) ?: true,
                    event = escortTimeout?.optNullableString("event") ?: "SAFE_ESCORT_TIMEOUT",
                ),
                escortCancel = MobileSiaRule(
                    qualifier = escortCancel?.optString("qualifier", "3") ?: "3",
                    code = escortCancel?.optString("code", "401") ?: "401",
                    includeV = escortCancel?.optBoolean("include_v", false) ?: false,
                    event = escortCancel?.optNullableString("event") ?: "SAFE_ESCORT_CANCEL",
                ),
                escortHeartbeatIntervalMs =
                    json.optLong("escort_heartbeat_interval_ms", 300_000L).coerceIn(60_000L, 1_800_000L),
                clientName = json.optJSONObject("client")?.optNullableString("name"),
                userName = json.optJSONObject("user")?.optNullableString("display_name"),
                updatedAt = json.optNullableString("updated_at"),
            )
        }

        /**
         * Serializes one rule with the same four keys that fromJson reads for each signal.
         */
        private fun ruleJson(rule: MobileSiaRule): JSONObject {
            return JSONObject()
                .put("qualifier", rule.qualifier)
                .put("code", rule.code)
                .put("include_v", rule.includeV)
                .put("event", rule.event)
        }
    }
}
