// Stand-in for org.webrtc.CameraEnumerator (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** Lists the device's cameras and creates a capturer for one of them. */
interface CameraEnumerator {
    val deviceNames: Array<String>

    fun isBackFacing(deviceName: String): Boolean

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer?
}
