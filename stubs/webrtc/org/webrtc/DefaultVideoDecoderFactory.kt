// Stand-in for org.webrtc.DefaultVideoDecoderFactory (the app's live session runs on the JVM without the native media
// engine). The app ignores the centre's video, so nothing is ever decoded: the factory only has to exist.
package org.webrtc

class DefaultVideoDecoderFactory(@Suppress("UNUSED_PARAMETER") eglContext: EglBase.Context?)
