// Stand-in for Google Play services' fused location provider (com.google.android.gms:play-services-location),
// which needs the Google Play services app that a Robolectric host lacks. Only the members the app calls.
// Positions come from android.location.LocationManager, so a run gives them through Robolectric's
// ShadowLocationManager; Task results come from the real com.google.android.gms:play-services-tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    /** The newest last-known position of the enabled providers, or null when none holds one. */
    val lastLocation: Task<Location?>
        get() = try {
            Tasks.forResult(newestLastKnown())
        } catch (error: SecurityException) {
            Tasks.forException(error)
        }

    /** One fresh position; the task ends with null when none comes within [CURRENT_LOCATION_TIMEOUT_MS]. */
    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location?> {
        val source = cancellationToken?.let { TaskCompletionSource<Location?>(it) } ?: TaskCompletionSource()
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                source.trySetResult(result.lastLocation)
            }
        }
        val request = LocationRequest.Builder(priority, 0L).setMaxUpdates(1).build()
        requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener { source.trySetException(it) }
        Handler(Looper.getMainLooper()).postDelayed({
            removeLocationUpdates(callback)
            source.trySetResult(null)
        }, CURRENT_LOCATION_TIMEOUT_MS)
        cancellationToken?.onCanceledRequested { removeLocationUpdates(callback) }
        return source.task
    }

    /**
     * Delivers the provider's positions to [callback] on [looper] until removed, until
     * maxUpdates positions were given or until durationMillis has passed.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        removeLocationUpdates(callback)
        val handler = Handler(looper)
        var remaining = request.maxUpdates
        lateinit var listener: LocationListener
        listener = LocationListener { location ->
            if (listeners[callback] !== listener) return@LocationListener
            if (--remaining <= 0) removeLocationUpdates(callback)
            callback.onLocationResult(LocationResult(listOf(location)))
        }
        listeners[callback] = listener
        return try {
            locationManager.requestLocationUpdates(
                providerFor(request.priority),
                request.minUpdateIntervalMillis,
                request.minUpdateDistanceMeters,
                listener,
                looper,
            )
            // A recent enough position already held is given at once.
            newestLastKnown()
                ?.takeIf { request.maxUpdateAgeMillis > 0 && ageMillis(it) <= request.maxUpdateAgeMillis }
                ?.let { handler.post { listener.onLocationChanged(it) } }
            if (request.durationMillis != Long.MAX_VALUE) {
                handler.postDelayed({
                    if (listeners[callback] === listener) removeLocationUpdates(callback)
                }, request.durationMillis)
            }
            Tasks.forResult(null)
        } catch (error: RuntimeException) {
            listeners.remove(callback, listener)
            Tasks.forException(error)
        }
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
        return Tasks.forResult(null)
    }

    private fun newestLastKnown(): Location? =
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos }

    private fun ageMillis(location: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L

    private fun providerFor(priority: Int): String =
        if (priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER

    private companion object {
        const val CURRENT_LOCATION_TIMEOUT_MS = 30_000L
    }
}
