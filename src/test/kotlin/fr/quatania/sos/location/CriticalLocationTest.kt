/*
 * Checks the two sides of critical location handling: how CriticalLocationFix grades a fix by
 * accuracy and age, and how CriticalLocationManager collects a high accuracy fix from GPS updates.
 * The grading test builds fixes whose timestamps are set back from a fixed now, in
 * elapsed-realtime nanoseconds. The collection test starts the search in a coroutine, then
 * advances the shadowed main looper one second at a time and simulates a GPS position after each
 * step, so the search's timing and the order of fixes are both under the test's control.
 */
package fr.quatania.sos.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CriticalLocationTest {
    @Test
    fun reliabilityClassFromAccuracyAndAge() {
        // Times are elapsed-realtime nanoseconds, so each age in seconds is scaled by
        // 1_000_000_000.
        val now = 1_000_000_000_000L
        fun classOf(accuracy: Float?, ageSeconds: Long) =
            CriticalLocationFix(48.85, 2.35, accuracy, null, now - ageSeconds * 1_000_000_000L).reliability(now)

        // Across these samples, 10 m at 5 s is reliable; 30 m at 40 s, 100 m, or an unknown
        // accuracy are degraded; 200 m, or 10 m at 121 s, is lost.
        assertEquals(GpsReliability.RELIABLE, classOf(10f, 5))
        assertEquals(GpsReliability.DEGRADED, classOf(30f, 40))
        assertEquals(GpsReliability.DEGRADED, classOf(100f, 5))
        assertEquals(GpsReliability.DEGRADED, classOf(null, 5))
        assertEquals(GpsReliability.LOST, classOf(200f, 5))
        assertEquals(GpsReliability.LOST, classOf(10f, 121))
    }

    @Test
    fun highAccuracyFixCollectedFromTheLocationManager() {
        val app = RuntimeEnvironment.getApplication() as Application
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setLocationEnabled(true)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val mainLooper = shadowOf(Looper.getMainLooper())

        // Unconfined runs the coroutine on this thread until its first suspension, so the location
        // request is registered before any position is simulated.
        val search = CoroutineScope(Dispatchers.Unconfined).async {
            CriticalLocationManager.get(app).collectHighAccuracyFix(seed = null)
        }
        // One position a second: 60 m, 12 m, 30 m; after 2.5 s and a fix within 20 m the search ends early.
        for (accuracy in listOf(60f, 12f, 30f)) {
            // The clock moves one second before each fix, so they arrive at 1, 2 and 3 seconds.
            mainLooper.idleFor(1, TimeUnit.SECONDS)
            locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.8566
                longitude = 2.3522
                this.accuracy = accuracy
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Idling delivers the simulated position to the registered listener.
            mainLooper.idle()
        }

        // At 3 s, past 2.5 s, the best fix so far is 12 m, within 20 m, so the search has finished
        // with no further idling.
        assertTrue(search.isCompleted)
        val fix = runBlocking { search.await() }!!
        // The result is the most accurate fix, 12 m, not the latest one, 30 m.
        assertEquals(12f, fix.accuracy)
        assertEquals(GpsReliability.RELIABLE, fix.reliability())
    }
}
