/*
 * Turns device orientation sensors into a smoothed true heading that follows the current screen
 * rotation, delivered through onHeading on the main looper. start registers either a
 * rotation-vector sensor or the accelerometer and magnetometer pair. onSensorChanged builds a
 * rotation matrix, remaps it for display rotation and converts it with magneticScreenHeading. It
 * then adds the declination cached by setPosition and passes the result through HeadingFilter.
 * Null is reported on stop, on unreliable accuracy, and 2.5 seconds after the last emitted
 * heading.
 */
package fr.quatania.sos.navigation

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.WindowManager

class PhoneHeadingSensor(context: Context, private val onHeading: (Double?) -> Unit) : SensorEventListener {
    private val manager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    private val handler = Handler(Looper.getMainLooper()); private val matrix = FloatArray(9)
    private val screenMatrix = FloatArray(9); private val gravity = FloatArray(3); private val geomagnetic = FloatArray(3)
    private var active = false; private var vectorSensor = false; private var declination = 0.0
    /**
     * lastSample starts negative so the first sample always passes the 50 ms throttle.
     */
    private var lastSample = -1_000L; private var gravityAt = 0L; private var geomagneticAt = 0L
    private var referencePosition: NavPoint? = null; private var declinationAt = 0L
    private val filter = HeadingFilter()
    /**
     * Watchdog posted after each emitted heading. It clears the filter and reports null only if
     * the sensor is still active.
     */
    private val stale = Runnable { if (active) { filter.reset(); onHeading(null) } }

    fun setPosition(position: NavPoint?) {
        if (position == null || !position.valid()) return
        val now = SystemClock.elapsedRealtime(); val reference = referencePosition
        // Declination is recomputed only with no reference yet, after 10 minutes, or after moving
        // at least 1 km. Sea-level altitude is assumed.
        if (reference != null && now - declinationAt < 10 * 60_000 && navDistance(reference, position) < 1_000) return
        declination = GeomagneticField((position.lat).toFloat(), (position.lng).toFloat(), 0f, System.currentTimeMillis()).declination.toDouble()
        referencePosition = position; declinationAt = now
    }

    fun start() {
        val sensors = manager ?: return
        if (active) return
        active = true; lastSample = -1_000L; gravityAt = 0L; geomagneticAt = 0L; filter.reset()
        try {
            // any stops at the first vector type that registers, so at most one of them is
            // listened to. If neither registers, the code falls back to the sensor pair.
            vectorSensor = listOf(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR).any { type ->
                val sensor = sensors.getDefaultSensor(type) ?: return@any false
                sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI, handler)
            }
            if (vectorSensor) return
            val acceleration = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val magnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (acceleration == null || magnetic == null) { stop(); return }
            // && short-circuits: when the accelerometer fails, the magnetometer is never
            // registered, and stop unregisters whatever was.
            val registered = sensors.registerListener(this, acceleration, SensorManager.SENSOR_DELAY_UI, handler) &&
                sensors.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI, handler)
            if (!registered) stop()
        } catch (_: RuntimeException) { stop() }
    }

    fun stop() {
        // Also serves as start's failure path, so it always clears state and reports null.
        active = false; manager?.unregisterListener(this); handler.removeCallbacksAndMessages(null)
        filter.reset(); onHeading(null)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return; val now = SystemClock.elapsedRealtime()
        // Unreliable readings are ignored except from the accelerometer.
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER && event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
        if (vectorSensor) {
            // The 50 ms throttle limits output to about 20 headings per second.
            if (event.values.size < 3 || event.values.any { !it.isFinite() } || now - lastSample < 50) return
            SensorManager.getRotationMatrixFromVector(matrix, event.values)
        } else {
            if (event.values.size < 3 || event.values.take(3).any { !it.isFinite() }) return
            val target = when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> gravity.also { gravityAt = now }
                Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic.also { geomagneticAt = now }
                else -> return
            }
            for (i in 0..2) target[i] = event.values[i]
            // Both readings must exist and be at most 1 second old, so a fresh reading is never
            // combined with a stale one.
            if (gravityAt == 0L || geomagneticAt == 0L || now - gravityAt > 1_000 || now - geomagneticAt > 1_000 || now - lastSample < 50) return
            if (!SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) return
        }
        lastSample = now
        val rotation = windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        // The axis pairs rotate the device frame to match the current display rotation before the
        // heading is read.
        val (x, y) = when (rotation) {
            Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
            Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
            Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
            else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
        }
        if (!SensorManager.remapCoordinateSystem(matrix, x, y, screenMatrix)) return
        val magnetic = magneticScreenHeading(screenMatrix) ?: return
        // When the filter yields nothing, no heading is emitted and the watchdog is not re-armed.
        val smoothed = filter.offer(magnetic + declination, now) ?: return
        onHeading(smoothed); handler.removeCallbacks(stale); handler.postDelayed(stale, 2_500)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // An unreliable accuracy report from a heading sensor drops the smoothed state and reports
        // null at once, without waiting for the watchdog.
        if (active && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && sensor.type != Sensor.TYPE_ACCELEROMETER) {
            filter.reset(); onHeading(null)
        }
    }
}
