// Stand-in for org.webrtc.IceCandidate (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** One ICE candidate line for the media section [sdpMid] at index [sdpMLineIndex]. */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
