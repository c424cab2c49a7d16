/*
 * Tells the server that an escort ended because arrival was detected on the device. On success it
 * records a finished-escort entry in the app history and passes the returned heartbeat to the
 * usual heartbeat handling. The localEscortSyncInProgress flag is cleared on both paths.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.completeEscort

internal suspend fun SosForegroundService.runLocalEscortSync(
    apiBaseUrl: String,
    token: String,
    escortSessionId: String
) {
    runCatching {
        SosApi(apiBaseUrl).completeEscort(false, "Arrivee detectee localement en mode secours", escortSessionId, token)
    }.onSuccess { heartbeat ->
        appendAppHistory(
            store,
            "ESCORT_COMPLETED_OK",
            "Arrivée synchronisée",
            "Connexion au centre rétablie.",
            HistorySessionRef.escort(
                escortSessionId,
                store.escortDestinationType,
                HistorySessionStage.FINISHED,
                store.escortDestinationLabel
            )
        )
        localEscortSyncInProgress = false
        handleEscortHeartbeatSuccess(heartbeat)
    }.onFailure {
        // On failure the error is dropped and nothing is recorded; only the flag is reset.
        localEscortSyncInProgress = false
    }
}
