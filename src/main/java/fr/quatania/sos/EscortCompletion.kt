/*
 * Turns the store's active-escort fields into a completion summary, converts that summary to and
 * from a JSON string, and wipes the active-escort fields. buildEscortCompletionSummary reads
 * fields that clearActiveEscortState resets. A summary must therefore be built before clearing;
 * otherwise it has zero duration and distance and the default destination.
 */
package fr.quatania.sos

import fr.quatania.sos.storage.SecureDeviceStore
import org.json.JSONObject

fun buildEscortCompletionSummary(
    store: SecureDeviceStore,
    arrivedAt: Long = System.currentTimeMillis(),
): EscortCompletionSummary {
    // A start time that is not above zero, as left by clearing, counts as the arrival time, so the
    // duration is 0. Otherwise milliseconds are truncated to seconds, for example 125_500 ms gives
    // 125.
    val startedAt = store.escortStartedAt.takeIf { value -> value > 0L } ?: arrivedAt
    return EscortCompletionSummary(
        destinationType = store.escortDestinationType.orEmpty().ifBlank { "CUSTOM" },
        destinationLabel = store.escortDestinationLabel.orEmpty().ifBlank { "Destination" },
        destinationAddress = store.escortDestinationAddress.orEmpty(),
        durationSeconds = ((arrivedAt - startedAt).coerceAtLeast(0L)) / 1_000L,
        distanceMeters = store.escortDistanceMeters.coerceAtLeast(0),
        arrivedAt = arrivedAt,
    )
}

/**
 * Uses the same keys that parseEscortCompletionSummary reads, so a summary with a positive
 * arrivedAt and a non-blank label parses back to the same values.
 */
fun encodeEscortCompletionSummary(summary: EscortCompletionSummary): String =
    JSONObject()
        .put("destination_type", summary.destinationType)
        .put("destination_label", summary.destinationLabel)
        .put("destination_address", summary.destinationAddress)
        .put("duration_seconds", summary.durationSeconds)
        .put("distance_meters", summary.distanceMeters)
        .put("arrived_at", summary.arrivedAt)
        .toString()

fun parseEscortCompletionSummary(raw: String): EscortCompletionSummary? {
    if (raw.isBlank()) return null
    // Malformed JSON, or a missing or non-positive arrived_at, gives null. CUSTOM is used only
    // when destination_type is absent, whereas the label also replaces blank values.
    return runCatching {
        JSONObject(raw).let { json ->
            EscortCompletionSummary(
                destinationType = json.optString("destination_type", "CUSTOM"),
                destinationLabel = json.optString("destination_label").ifBlank { "Destination" },
                destinationAddress = json.optString("destination_address"),
                durationSeconds = json.optLong("duration_seconds").coerceAtLeast(0L),
                distanceMeters = json.optInt("distance_meters").coerceAtLeast(0),
                arrivedAt = json.optLong("arrived_at"),
            )
        }
    }.getOrNull()?.takeIf { summary -> summary.arrivedAt > 0L }
}

/**
 * Resets each active-escort field to null, zero or a fixed default string, including the pending
 * safety confirmation type.
 */
fun clearActiveEscortState(store: SecureDeviceStore) {
    store.activeEscortId = null
    store.escortDestinationType = null
    store.escortDestinationLabel = null
    store.escortDestinationAddress = null
    store.escortDestinationLat = null
    store.escortDestinationLng = null
    store.escortEstimatedArrivalAt = null
    store.escortSafetyDeadlineAt = null
    store.escortDistanceMeters = 0
    store.escortSafetyMarginMinutes = 0
    store.escortTransportMode = "AUTO_UNKNOWN"
    store.escortRiskScore = 0
    store.escortRiskLevel = "NORMAL"
    store.escortStartedAt = 0L
    store.escortTimeoutWarningSentFor = null
    store.escortTimeoutLiveStartedFor = null
    store.mobileSiaEscortFallbackActiveFor = null
    store.mobileSiaEscortLastHeartbeatAt = 0L
    store.mobileSiaEscortTimeoutSentFor = null
    store.mobileSiaEscortArrivalCandidateAt = 0L
    store.mobileSiaEscortArrivedLocallyFor = null
    store.pendingSafetyConfirmationType = null
}
