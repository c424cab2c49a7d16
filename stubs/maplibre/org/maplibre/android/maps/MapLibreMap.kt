// Stand-in for MapLibre Android's org.maplibre.android.maps.MapLibreMap and Projection: keeps the
// style, the camera and the padding the code sets, loads "asset://" styles from the app's assets
// (calling the style-loaded callback, or the view's did-fail-loading listeners when the style is
// missing or not a version 8 style), calls the camera listeners on every camera change and the
// click listeners on a tap. Camera changes apply at once (no easing animation) and the
// projection is plain Web Mercator around the camera target, ignoring bearing and tilt.
package org.maplibre.android.maps

import android.graphics.PointF
import org.json.JSONObject
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan

class MapLibreMap internal constructor(private val view: MapView, initialCamera: CameraPosition?) {
    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
            const val REASON_DEVELOPER_ANIMATION = 2
            const val REASON_API_ANIMATION = 3
        }
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    val uiSettings = UiSettings()
    var cameraPosition: CameraPosition = initialCamera ?: CameraPosition.DEFAULT
        private set
    var style: Style? = null
        private set

    /** Left, top, right, bottom padding in pixels, as last set. */
    var padding = intArrayOf(0, 0, 0, 0)
        private set
    val projection = Projection()

    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private val moveListeners = mutableListOf<OnCameraMoveListener>()
    private val idleListeners = mutableListOf<OnCameraIdleListener>()
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) { moveStartedListeners += listener }
    fun addOnCameraMoveListener(listener: OnCameraMoveListener) { moveListeners += listener }
    fun addOnCameraIdleListener(listener: OnCameraIdleListener) { idleListeners += listener }
    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
    }

    fun moveCamera(update: CameraUpdate) = applyCamera(update)

    fun easeCamera(update: CameraUpdate, durationMs: Int, easingInterpolator: Boolean) = applyCamera(update)

    private fun applyCamera(update: CameraUpdate) {
        moveStartedListeners.toList().forEach {
            it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION)
        }
        cameraPosition = update.getCameraPosition(this)
        moveListeners.toList().forEach { it.onCameraMove() }
        idleListeners.toList().forEach { it.onCameraIdle() }
    }

    /**
     * Loads the style on the main thread after this call returns, as the real map does. Only
     * "asset://" URIs are read (the stand-in has no network); the previous style is dropped first.
     */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style = null
        view.postToMain {
            val uri = builder.uri
            val json = try {
                require(uri != null && uri.startsWith("asset://")) { "Unsupported style URI: $uri" }
                val text = view.context.assets.open(uri.removePrefix("asset://")).bufferedReader().use { it.readText() }
                JSONObject(text).also { require(it.optInt("version") == 8) { "Not a version 8 style: $uri" } }
            } catch (error: Exception) {
                view.styleFailed(error.message ?: error.toString())
                return@postToMain
            }
            val loaded = Style(uri!!, json)
            style = loaded
            callback.onStyleLoaded(loaded)
            view.styleRendered()
        }
    }

    internal fun click(screen: PointF) {
        val point = projection.fromScreenLocation(screen)
        for (listener in clickListeners.toList()) if (listener.onMapClick(point)) break
    }

    inner class Projection {
        private fun worldSize() = 512.0 * 2.0.pow(cameraPosition.zoom) * view.resources.displayMetrics.density

        private fun focus(): PointF = PointF(
            padding[0] + (view.width - padding[0] - padding[2]) / 2f,
            padding[1] + (view.height - padding[1] - padding[3]) / 2f,
        )

        private fun worldX(longitude: Double) = (longitude + 180.0) / 360.0 * worldSize()
        private fun worldY(latitude: Double): Double {
            val phi = Math.toRadians(latitude)
            return (1.0 - ln(tan(phi) + 1.0 / kotlin.math.cos(phi)) / PI) / 2.0 * worldSize()
        }

        fun toScreenLocation(point: LatLng): PointF {
            val target = cameraPosition.target ?: LatLng()
            val center = focus()
            return PointF(
                (center.x + worldX(point.longitude) - worldX(target.longitude)).toFloat(),
                (center.y + worldY(point.latitude) - worldY(target.latitude)).toFloat(),
            )
        }

        fun fromScreenLocation(screen: PointF): LatLng {
            val target = cameraPosition.target ?: LatLng()
            val center = focus()
            val x = worldX(target.longitude) + (screen.x - center.x)
            val y = worldY(target.latitude) + (screen.y - center.y)
            val longitude = x / worldSize() * 360.0 - 180.0
            val latitude = Math.toDegrees(atan(kotlin.math.sinh(PI * (1.0 - 2.0 * y / worldSize()))))
            return LatLng(latitude, longitude)
        }
    }
}
