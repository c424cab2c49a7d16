// Stand-in for org.webrtc.MediaStream (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** The remote stream a received track belongs to, named by the msid of the remote description. */
class MediaStream(internal val id: String)
