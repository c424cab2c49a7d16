/*
 * Refetches the active escort and feeds it into the service's risk handling as an ok heartbeat
 * tagged "reconnect".
 */
package fr.quatania.sos

import fr.quatania.sos.network.EscortHeartbeatResult
import fr.quatania.sos.network.SosApi

suspend fun escortRealtimeReconnect(
  service: SosForegroundService,
  escortId: String,
  api: SosApi,
  token: String
) {
  // A failed fetch becomes null, which fails the session check below, so nothing is applied.
  val snapshot = runCatching { api.fetchActiveEscort(token) }.getOrNull()
  // Applies only while polling and when both the stored and fetched sessions equal escortId, so a
  // stale result is dropped.
  if (
    service.escortPolling &&
    service.store.activeEscortId == escortId &&
    snapshot?.escortSessionId == escortId
  ) {
    service.applyEscortRisk(
      EscortHeartbeatResult(
        status = "ok",
        sessionStatus = snapshot.status,
        transportMode = snapshot.transportMode,
        riskScore = snapshot.riskScore,
        riskLevel = snapshot.riskLevel,
        checkInRequired = snapshot.checkInRequired,
        checkInRequestedAt = snapshot.checkInRequestedAt,
        checkInRespondedAt = snapshot.checkInRespondedAt,
        escortSessionId = escortId
      ),
      "reconnect"
    )
  }
}
