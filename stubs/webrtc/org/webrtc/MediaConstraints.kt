// Stand-in for org.webrtc.MediaConstraints (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** Key/value constraints handed to sources and offers. */
class MediaConstraints {
    @JvmField
    val mandatory: MutableList<KeyValuePair> = mutableListOf()

    class KeyValuePair(internal val key: String, internal val value: String)
}
