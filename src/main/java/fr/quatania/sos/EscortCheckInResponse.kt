/*
 * Sends the user's answer to an escort check-in to the server, then updates the foreground
 * service's flags, live session, siren and notification according to the result and the answer.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.respondEscortCheckIn

suspend fun sendEscortCheckInResponse(
  service: SosForegroundService,
  apiBaseUrl: String,
  token: String,
  escortId: String,
  needsHelp: Boolean
) {
  // runCatching turns any exception from the request into the onFailure branch instead of letting
  // it propagate.
  runCatching { SosApi(apiBaseUrl).respondEscortCheckIn(needsHelp, escortId, token) }
    .onSuccess { result ->
      service.checkInResponseInProgress = false
      service.handleEscortHeartbeatSuccess(result)
      if (needsHelp) {
        // Live streaming and the siren start only if the store holds an active event id; otherwise
        // only the notification changes.
        service.store.activeEventId?.let { service.startLive(it); service.startSosDeterrenceAudio(it, SosSirenSource.SAFE_CHECK) }
        service.updateNotification("Demande d'aide transmise - live actif")
      } else {
        service.updateNotification("Confirmation transmise - escorte active")
      }
    }
    .onFailure {
      service.checkInResponseInProgress = false
      // Clearing the shown flag first lets the check-in notification be shown again, non-quiet.
      service.checkInNotificationShown = false
      service.showCheckInNotification(quiet = false)
    }
}
