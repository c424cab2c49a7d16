/*
 * Groups an event id, a WebSocket URL and its ICE server list.
 */
package fr.quatania.sos.network

data class WebRtcConfig(val eventId: String, val websocketUrl: String, val iceServers: List<IceServerConfig>)
