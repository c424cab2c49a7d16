// Stand-in for MapLibre Android's org.maplibre.android.maps.MapView (the real one renders with
// native code, which cannot run on the JVM): a plain View that owns one MapLibreMap, hands it to
// getMapAsync callbacks on the main thread, reports style loads to the did-fail-loading and
// did-finish-rendering listeners, and turns a tap into a map click at the tapped point.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class MapView(context: Context, options: MapLibreMapOptions?) : View(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishRenderingMapListener {
        fun onDidFinishRenderingMap(fully: Boolean)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val map = MapLibreMap(this, options?.camera)
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val renderListeners = mutableListOf<OnDidFinishRenderingMapListener>()
    private var down: PointF? = null

    /** The last lifecycle call received: "created", "started", "resumed", "paused", "stopped", "destroyed". */
    var lifecycleState: String = "new"
        private set

    fun onCreate(savedInstanceState: Bundle?) { lifecycleState = "created" }
    fun onStart() { lifecycleState = "started" }
    fun onResume() { lifecycleState = "resumed" }
    fun onPause() { lifecycleState = "paused" }
    fun onStop() { lifecycleState = "stopped" }
    fun onDestroy() {
        lifecycleState = "destroyed"
        handler.removeCallbacksAndMessages(null)
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        postToMain { if (lifecycleState != "destroyed") callback.onMapReady(map) }
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }
    fun addOnDidFinishRenderingMapListener(listener: OnDidFinishRenderingMapListener) { renderListeners += listener }

    internal fun postToMain(action: () -> Unit) { handler.post(action) }
    internal fun styleFailed(message: String) = failListeners.toList().forEach { it.onDidFailLoadingMap(message) }
    internal fun styleRendered() = renderListeners.toList().forEach { it.onDidFinishRenderingMap(true) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                val start = down ?: return true
                down = null
                // A release close to where the finger went down is a tap; anything longer is a drag.
                if (hypot(event.x - start.x, event.y - start.y) <= ViewConfiguration.get(context).scaledTouchSlop) {
                    performClick()
                    map.click(PointF(event.x, event.y))
                }
            }
            MotionEvent.ACTION_CANCEL -> down = null
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
