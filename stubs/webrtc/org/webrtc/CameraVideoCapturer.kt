// Stand-in for org.webrtc.CameraVideoCapturer (the app's live session runs on the JVM without the native media engine).
package org.webrtc

/** A capturer fed by one of the device's cameras, which it can switch to the next. */
interface CameraVideoCapturer : VideoCapturer {
    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)

    interface CameraEventsHandler {
        fun onCameraOpening(cameraName: String)

        fun onFirstFrameAvailable()

        fun onCameraDisconnected()

        fun onCameraFreezed(errorDescription: String)

        fun onCameraClosed()

        fun onCameraError(errorDescription: String)
    }

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)

        fun onCameraSwitchError(errorDescription: String?)
    }
}
