/*
 * Opens an SOS or an escort by building a SosApi from the stored base URL and sending the stored
 * token and device id. It then copies the centre's reply into SecureDeviceStore and appends a
 * history line. Store writes happen only after the call returns, so a call that throws leaves the
 * store untouched and the exception reaches the caller. Activation must have stored the base URL,
 * mobile token and device id first. Otherwise requireNotNull throws IllegalArgumentException with
 * "Application non activee" before any request is made.
 */
package fr.quatania.sos

import fr.quatania.sos.network.EscortResult
import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.SosResult
import fr.quatania.sos.storage.SecureDeviceStore

/**
 * Opens an SOS or an escort with the centre and records it in the store, where the foreground
 * service and the activity read the active event and escort afterwards.
 */
class ProtectionWorkflow(private val store: SecureDeviceStore) {
    /**
     * These are getters, not cached values. Each access reads the store again, so a new base URL
     * or token is used on the next call, and each call builds a new SosApi.
     */
    private val api get() = SosApi(requireNotNull(store.apiBaseUrl) { "Application non activee" })
    private val token get() = requireNotNull(store.mobileToken) { "Application non activee" }
    private val deviceId get() = requireNotNull(store.deviceId) { "Application non activee" }

    /**
     * The event becomes the active one; the service's live, GPS refinement and siren key on it.
     */
    suspend fun triggerSos(
        latitude: Double?,
        longitude: Double?,
        accuracyMeters: Float?,
        gpsReliability: String,
        batteryPercent: Int?,
        sourceLabel: String? = null,
    ): SosResult {
        // Runs before any store write. If it throws, activeEventId keeps whatever value it had
        // before.
        val result = api.triggerSos(
            token = token,
            deviceId = deviceId,
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracyMeters,
            gpsReliability = gpsReliability,
            battery = batteryPercent,
            source = sourceLabel,
        )
        // Overwrites any event id that was active before, including one left by an escort.
        store.activeEventId = result.eventId
        // The history line carries this event's session reference at the SENT stage, so later
        // lines for the same event can be tied to it.
        appendAppHistory(
            store,
            "SOS",
            "SOS transmis",
            "Le centre de protection a été alerté.",
            HistorySessionRef.sos(result.eventId, HistorySessionStage.SENT),
        )
        return result
    }

    /**
     * Stores the escort fields that heartbeats, local arrival, the completion summary and the
     * escort screen read, and clears the summary of an earlier escort.
     */
    suspend fun startEscort(
        destinationType: String,
        destinationLabel: String,
        destinationAddress: String?,
        destinationLat: Double,
        destinationLng: Double,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        quality: String,
        battery: Int?,
        network: String,
        hour: Int,
        expectedDuration: Int? = null,
        safetyMarginMinutes: Int = 10,
        routeProfile: String? = null,
    ): EscortResult {
        // Parameters are renamed for the API: latitude and longitude become the start point,
        // quality becomes gpsReliability, hour becomes localHour and expectedDuration becomes
        // estimatedDurationMinutes.
        val result = api.startEscort(
            token = token,
            deviceId = deviceId,
            destinationType = destinationType,
            destinationLabel = destinationLabel,
            destinationAddress = destinationAddress,
            destinationLat = destinationLat,
            destinationLng = destinationLng,
            startLat = latitude,
            startLng = longitude,
            accuracy = accuracy,
            gpsReliability = quality,
            battery = battery,
            networkType = network,
            localHour = hour,
            estimatedDurationMinutes = expectedDuration,
            safetyMarginMinutes = safetyMarginMinutes,
            routeProfile = routeProfile,
        )
        // Every stored field comes from the result and not from the arguments, so the store holds
        // what the centre returned, such as its destination and deadlines.
        store.activeEscortId = result.escortSessionId
        store.activeEventId = result.eventId
        store.escortDestinationType = result.destinationType
        store.escortDestinationLabel = result.destinationLabel
        store.escortDestinationAddress = result.destinationAddress
        store.escortDestinationLat = result.destinationLat
        store.escortDestinationLng = result.destinationLng
        store.escortEstimatedArrivalAt = result.estimatedArrivalAt
        store.escortSafetyDeadlineAt = result.safetyDeadlineAt
        store.escortDistanceMeters = result.distanceMeters
        store.escortSafetyMarginMinutes = result.safetyMarginMinutes
        store.escortTransportMode = result.transportMode
        store.escortRiskScore = result.riskScore
        store.escortRiskLevel = result.riskLevel
        // Set from the phone's clock when the reply arrives, not from a time sent by the centre.
        store.escortStartedAt = System.currentTimeMillis()
        store.escortCompletionSummaryJson = ""
        // destinationType "VIGILANCE", which the escort tab's quick vigilance start sends, gives
        // the vigilance title. Any other type gives the secure-return title.
        appendAppHistory(
            store,
            "ESCORT",
            if (result.destinationType == "VIGILANCE") "Vigilance activée" else "Retour sécurisé activé",
            result.destinationLabel,
            HistorySessionRef.escort(
                result.escortSessionId,
                result.destinationType,
                HistorySessionStage.STARTED,
                result.destinationLabel,
            ),
        )
        return result
    }
}
