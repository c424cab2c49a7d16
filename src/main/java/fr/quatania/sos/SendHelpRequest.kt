/*
 * Sends a help request with the given position and the battery level. Attempts repeat while the
 * flow is REQUEST_SENT and no event id is stored. On success it stores the id, records history,
 * persists the flow, and starts status polling and live streaming.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.delay

internal suspend fun MainActivity.sendHelpRequest(
    latitude: Double?,
    longitude: Double?,
    accuracy: Float?,
) {
    // Keeps retrying every 5 seconds until the centre returns an event id.
    while (helpFlowState == HelpFlowState.REQUEST_SENT && store.helpRequestEventId.isNullOrBlank()) {
        try {
            // A missing URL, token or device id makes requireNotNull throw, which is caught below
            // and retried like a network failure.
            val api = SosApi(requireNotNull(store.apiBaseUrl))
            val result = api.requestHelp(requireNotNull(store.mobileToken), requireNotNull(store.deviceId), latitude, longitude, accuracy, batteryLevel())
            store.helpRequestEventId = result.eventId
            // Keeps an already started history session, or else the event id opens a new one.
            val sessionId = store.helpHistorySessionId ?: result.eventId
            recordHistory("HELP", "Demande d’aide transmise", "La demande a été reçue par le centre.", HistorySessionRef.sos(sessionId, HistorySessionStage.SENT))
            persistHelpFlow()
            startHelpStatusPolling(result.eventId)
            startLiveStream(result.eventId)
            return
        } catch (error: Exception) {
            helpConnectionRetrying = true
            sessionStatus = "Connexion au centre en cours: ${error.message}"
            delay(5000)
        }
    }
}
