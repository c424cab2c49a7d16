// Stand-in for org.webrtc.Camera2Enumerator (the app's live session runs on the JVM without the native media engine).
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** The cameras that android.hardware.camera2 lists, by id. Their capturer delivers frames of a plain colour. */
class Camera2Enumerator(context: Context) : CameraEnumerator {
    private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    override val deviceNames: Array<String>
        get() = manager.cameraIdList

    override fun isBackFacing(deviceName: String): Boolean =
        manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK

    override fun createCapturer(
        deviceName: String,
        eventsHandler: CameraVideoCapturer.CameraEventsHandler?,
    ): CameraVideoCapturer? = if (deviceName in deviceNames) PlainColourCameraCapturer(this, deviceName, eventsHandler) else null

    companion object {
        /** The camera2 API is usable when it lists at least one camera. */
        @JvmStatic
        fun isSupported(context: Context): Boolean =
            (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)?.cameraIdList?.isNotEmpty() == true
    }
}
