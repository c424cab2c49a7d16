/*
 * Sends a WebRTC diagnostic status, cut to 300 characters, and ignores any failure.
 */
package fr.quatania.sos

import fr.quatania.sos.network.SosApi

suspend fun webRtcDiagnosticReport(apiBaseUrl: String, token: String, eventId: String, message: String) {
  runCatching {
    SosApi(apiBaseUrl).sendStatusUpdate(token, eventId, "WEBRTC_DIAGNOSTIC", message.take(300))
  }
}
