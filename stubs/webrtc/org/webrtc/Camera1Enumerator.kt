// Stand-in for org.webrtc.Camera1Enumerator (the app's live session runs on the JVM without the native media engine).
@file:Suppress("DEPRECATION")

package org.webrtc

import android.hardware.Camera

/**
 * The cameras of the legacy android.hardware.Camera API, named "Camera <index>, Facing back|front". Their capturer
 * delivers frames of a plain colour, in memory whatever [captureToTexture] asks.
 */
class Camera1Enumerator(@Suppress("UNUSED_PARAMETER") captureToTexture: Boolean) : CameraEnumerator {
    override val deviceNames: Array<String>
        get() = Array(Camera.getNumberOfCameras()) { index -> "Camera $index, Facing ${if (isBack(index)) "back" else "front"}" }

    override fun isBackFacing(deviceName: String): Boolean = isBack(indexOf(deviceName))

    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer? = if (deviceName in deviceNames) PlainColourCameraCapturer(this, deviceName, eventsHandler) else null

    private fun indexOf(deviceName: String): Int =
        deviceName.removePrefix("Camera ").substringBefore(',').toIntOrNull() ?: throw IllegalArgumentException("No such camera: $deviceName")

    private fun isBack(index: Int): Boolean =
        Camera.CameraInfo().also { Camera.getCameraInfo(index, it) }.facing == Camera.CameraInfo.CAMERA_FACING_BACK
}
