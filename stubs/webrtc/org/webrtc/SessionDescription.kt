// Stand-in for org.webrtc.SessionDescription (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** An SDP text and whether it is an offer or an answer. */
class SessionDescription(internal val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}
