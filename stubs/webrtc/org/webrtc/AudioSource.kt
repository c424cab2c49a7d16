// Stand-in for org.webrtc.AudioSource (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** The microphone source, with the constraints it was created with. */
class AudioSource internal constructor(internal val constraints: List<MediaConstraints.KeyValuePair>) {
    @Volatile
    internal var disposed = false
        private set

    fun dispose() {
        disposed = true
    }
}
