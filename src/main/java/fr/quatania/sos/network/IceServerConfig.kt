package fr.quatania.sos.network

/**
 * One STUN/TURN server for the live session, as the centre's webrtc-config lists it.
 */
data class IceServerConfig(val urls: List<String>, val username: String?, val credential: String?)
