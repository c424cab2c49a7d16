/*
 * Fetches an event's WebRTC configuration; request failures propagate to the caller.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi
import fr.quatania.sos.network.WebRtcConfig

suspend fun liveWebRtcConfigFetch(apiBaseUrl: String, token: String, eventId: String): WebRtcConfig {
  return SosApi(apiBaseUrl).fetchWebRtcConfig(token, eventId)
}
