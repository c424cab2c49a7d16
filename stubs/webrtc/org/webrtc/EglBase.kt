// Stand-in for org.webrtc.EglBase (the app's live session runs on the JVM without the native media engine).
// There is no GPU here: the context is a plain token that the factories and helpers share.
package org.webrtc

class EglBase private constructor() {
    val eglBaseContext: Context = object : Context {}

    interface Context

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
