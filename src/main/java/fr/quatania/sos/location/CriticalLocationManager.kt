/*
 * Wraps the fused location client in a process-wide singleton and keeps one shared in-memory best
 * fix, which requests feed through remember. There are four kinds of session: a short warmup that
 * fills the cache, a bounded high-accuracy search that returns one best fix, continuous escort
 * tracking, and a per-collector navigation flow. Starting a search or escort tracking first stops
 * a running warmup, and a search also stops an earlier search. Every update request delivers its
 * callbacks on the main looper, and classifyGpsReliability decides which fixes count as usable.
 */
package fr.quatania.sos.location

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Accuracy and age limits used by classifyGpsReliability; accuracies are radii in metres, as
 * reported by Location.
 */
private const val RELIABLE_ACCURACY_METERS = 35f
private const val DEGRADED_ACCURACY_METERS = 150f

private const val HIGH_ACCURACY_SEARCH_MS = 8_000L
/**
 * Search limits: at most 8 updates; an early stop needs at least 2 fixes, 2.5 s elapsed and a best
 * accuracy of 20 m or better.
 */
private const val MAX_SEARCH_UPDATES = 8
private const val SEARCH_UPDATE_INTERVAL_MS = 1_000L
private const val SEARCH_MIN_UPDATE_INTERVAL_MS = 500L
private const val MINIMUM_SEARCH_DURATION_MS = 2_500L
private const val MINIMUM_SEARCH_FIXES = 2
private const val EARLY_STOP_ACCURACY_METERS = 20f

private const val ESCORT_UPDATE_INTERVAL_MS = 15_000L
private const val ESCORT_MIN_UPDATE_INTERVAL_MS = 10_000L
private const val ESCORT_MAX_UPDATE_DELAY_MS = 20_000L
private const val ESCORT_MIN_DISTANCE_METERS = 8f
private const val ESCORT_FIX_MAX_AGE_MS = 45_000L

private const val MAX_RELIABLE_AGE_MS = 30_000L
private const val MAX_DEGRADED_AGE_MS = 120_000L
private const val ESCORT_WARMUP_DURATION_MS = 12_000L

const val NAVIGATION_FIX_MAX_AGE_MS = 5_000L

/**
 * The cases are checked in order. For example, accuracy 20 m at age 10 s is RELIABLE. The same 20
 * m at age 60 s is DEGRADED, because it is too old for RELIABLE but still within 150 m. Accuracy
 * 200 m is LOST, and so is any fix older than 120 s. No accuracy at age 10 s is DEGRADED.
 */
fun classifyGpsReliability(accuracy: Float?, ageMillis: Long): GpsReliability = when {
    ageMillis < 0L || ageMillis > MAX_DEGRADED_AGE_MS -> GpsReliability.LOST
    accuracy != null && accuracy <= RELIABLE_ACCURACY_METERS && ageMillis <= MAX_RELIABLE_AGE_MS ->
        GpsReliability.RELIABLE
    // Written as a negated comparison so that a NaN accuracy, which fails every comparison, also
    // lands in LOST.
    accuracy != null && !(accuracy <= DEGRADED_ACCURACY_METERS) -> GpsReliability.LOST
    else -> GpsReliability.DEGRADED
}

// Start position: accurate to 20 m or better and at most 5 s old.
fun isFreshEscortStartFix(accuracy: Float?, ageMillis: Long): Boolean =
    accuracy != null &&
        accuracy in 0f..20f &&
        ageMillis in 0L..5_000L

/**
 * Ordering used by CriticalLocationFix.isBetterThan; only the relative order of the values
 * matters.
 */
internal val GpsReliability.rank: Int
    get() = when (this) {
        GpsReliability.RELIABLE -> 2
        GpsReliability.DEGRADED -> 1
        GpsReliability.LOST -> 0
    }

/**
 * The lint suppression applies to the location calls below. Each method that requests locations
 * first checks permission, either through canUseLocation or a direct fine-location check.
 */
@SuppressLint("MissingPermission")
class CriticalLocationManager private constructor(context: Context) {
    private val appContext = context.applicationContext
    private val fusedLocation = LocationServices.getFusedLocationProviderClient(appContext)
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set while a warmup flow is running, so stopEscortWarmup can remove its updates and close its
     * channel from outside the flow.
     */
    private var warmupCallback: LocationCallback? = null
    private var warmupClose: (() -> Unit)? = null

    /**
     * Guards only transientCallback and transientTimeout, which the search's finish and
     * stopTransientSearch both read and clear.
     */
    private val lock = Any()
    /**
     * Best known fix, shared by every session. It is written only through remember, and reads need
     * no lock.
     */
    @Volatile private var cachedFix: CriticalLocationFix? = null
    /**
     * Latest escort-tracking fix, stored unfiltered; latestEscortFix applies the age and
     * reliability filter on read.
     */
    @Volatile private var escortFix: CriticalLocationFix? = null
    private var escortCallback: LocationCallback? = null
    private var escortListener: ((CriticalLocationFix) -> Unit)? = null
    private var transientCallback: LocationCallback? = null
    private var transientTimeout: Runnable? = null
    private val warmupBudget = EscortWarmupBudget()

    /** Short, bounded warmup that fills the location cache. This is never a long tracking request. */
    suspend fun prewarmEscortLocation() {
        // No warmup runs without permission and enabled providers, or while any other session
        // already holds a callback.
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) return
        if (escortCallback != null || transientCallback != null || warmupCallback != null) return
        // Reuse a fresh cached or last-known fix instead of starting a warmup.
        if (findEscortStartFix() != null) {
            Log.i("EscortGpsWarmup", "skip=fresh_cache")
            return
        }
        // Re-check after the await: escort/transient collection may have started meanwhile.
        if (escortCallback != null || transientCallback != null || warmupCallback != null) return
        // The budget allows at most one warmup start per 60 s of elapsed realtime, counted from
        // the previous accepted start.
        if (!warmupBudget.tryStart(SystemClock.elapsedRealtime())) {
            Log.i("EscortGpsWarmup", "skip=cooldown")
            return
        }
        // The timeout cancels the collect below after 12 s, which runs the awaitClose cleanup. The
        // request's own duration is the same 12 s.
        withTimeoutOrNull(ESCORT_WARMUP_DURATION_MS) {
            callbackFlow<Unit> {
                val startedAt = SystemClock.elapsedRealtime()
                val battery = appContext.getSystemService(BatteryManager::class.java)
                // Battery level at the start, logged together with the level at the end so each
                // warmup's cost appears in the logs.
                val batteryStart = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                var receivedFix = false
                var stopReason = "timeout_or_lifecycle"
                val callback = object : LocationCallback() {
                    override fun onLocationResult(result: LocationResult) {
                        result.locations.forEach { location ->
                            val fix = location.toCriticalFix()
                            // Only usable fixes reach the shared cache, but each fix is still
                            // tested as a start fix.
                            if (fix.reliability() != GpsReliability.LOST) remember(fix)
                            // The first fix accurate to 20 m and at most 5 s old ends the warmup
                            // early.
                            if (!receivedFix && isFreshEscortStartFix(
                                    fix.accuracy,
                                    fix.ageMillis(),
                                )
                            ) {
                                receivedFix = true
                                stopReason = "ready"
                                Log.i("EscortGpsWarmup", "ready_ms=${SystemClock.elapsedRealtime() - startedAt}")
                                stopEscortWarmup()
                                // Returns from onLocationResult itself, so the remaining locations
                                // in the batch are skipped once the warmup is stopped.
                                return
                            }
                        }
                    }
                }
                warmupCallback = callback
                // Called by stopEscortWarmup. Closing the channel completes the flow, so the
                // collect returns and prewarmEscortLocation finishes.
                warmupClose = {
                    if (!receivedFix) stopReason = "handoff_or_stop"
                    close()
                }
                val request = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    1_000L,
                ).setMinUpdateIntervalMillis(500L)
                    .setMaxUpdateAgeMillis(5_000L)
                    .setDurationMillis(ESCORT_WARMUP_DURATION_MS)
                    .setWaitForAccurateLocation(false)
                    .build()
                Log.i(
                    "EscortGpsWarmup",
                    "start max_ms=12000" +
                        " battery_pct=$batteryStart",
                )
                try {
                    // A failed request or a revoked permission closes the flow at once instead of
                    // waiting for the timeout.
                    fusedLocation.requestLocationUpdates(
                        request,
                        callback,
                        Looper.getMainLooper(),
                    ).addOnFailureListener { stopReason = "provider_failure"; close() }
                } catch (_: SecurityException) {
                    stopReason = "permission_revoked"
                    close()
                }
                // Runs on every exit: ready, timeout, cancellation or failure. The fields are
                // cleared only if they still point at this callback, so a later warmup's state is
                // never wiped.
                awaitClose {
                    fusedLocation.removeLocationUpdates(callback)
                    if (warmupCallback === callback) {
                        warmupCallback = null
                        warmupClose = null
                    }
                    val batteryEnd = battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                    Log.i(
                        "EscortGpsWarmup",
                        "stop reason=$stopReason duration_ms=" +
                            "${SystemClock.elapsedRealtime() - startedAt}" +
                            " battery_start_pct=$batteryStart" +
                            " battery_end_pct=$batteryEnd",
                    )
                }
            }.collect { }
        }
    }

    /**
     * Both fields are cleared before close runs, so the identity check in awaitClose finds them
     * null and leaves them alone.
     */
    private fun stopEscortWarmup() {
        val callback = warmupCallback
        val close = warmupClose
        warmupCallback = null
        warmupClose = null
        callback?.let { fusedLocation.removeLocationUpdates(it) }
        close?.invoke()
    }

    /**
     * Best in-memory fix no older than [maxAgeMillis] and not lost.
     */
    fun peekRecentFix(maxAgeMillis: Long = 120_000L): CriticalLocationFix? {
        // Age is checked against the caller's limit, but LOST always excludes, and LOST already
        // covers anything older than 120 s.
        val fix = cachedFix ?: return null
        if (fix.ageMillis() > maxAgeMillis || fix.reliability() == GpsReliability.LOST) return null
        return fix
    }

    /**
     * Fresh fix for starting an escort, from the cache or the fused client's last known location.
     * The last-known query is bounded to 300 ms.
     */
    suspend fun findEscortStartFix(): CriticalLocationFix? {
        // The cache is checked first with no I/O; the fused client is asked only when the cache
        // holds no start-quality fix.
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) return null
        cachedFix?.takeIf {
            isFreshEscortStartFix(it.accuracy, it.ageMillis())
        }?.let { return it }

        // A last-known answer later than 300 ms, or a failed query, both yield null here.
        val system = withTimeoutOrNull(300L) { awaitLastLocation() }?.toCriticalFix()
        if (system != null && isFreshEscortStartFix(
                system.accuracy,
                system.ageMillis(),
            )
        ) {
            // Only a fix that passes the start test is cached; otherwise the result is null even
            // if the client returned a usable location.
            remember(system)
            return system
        }
        return null
    }

    fun latestEscortFix(maxAgeMillis: Long = ESCORT_FIX_MAX_AGE_MS): CriticalLocationFix? {
        val fix = escortFix ?: return null
        if (fix.ageMillis() > maxAgeMillis || fix.reliability() == GpsReliability.LOST) return null
        return fix
    }

    suspend fun lastKnownForLogout(): CriticalLocationFix? {
        if (!canUseLocation()) return null
        // No provider check and no reliability filter apply here, so a LOST or stale fix can still
        // be returned when it is the newest of the three.
        val system = withTimeoutOrNull(1_200L) { awaitLastLocation() }?.toCriticalFix()
        // Pick the most recent fix by monotonic receipt time.
        return listOfNotNull(system, cachedFix, escortFix)
            .maxByOrNull { it.elapsedRealtimeNanos }
    }

    /**
     * Hydrate the cache from the fused client's last known fix.
     * Null when location permission/providers are off, nothing is held, or the fix is lost.
     */
    suspend fun loadRecentLastKnown(): CriticalLocationFix? {
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) return null
        // Unlike the other callers, this one waits for the last-known query without a timeout.
        val location = awaitLastLocation() ?: return null
        val fix = location.toCriticalFix()
        if (fix.reliability() == GpsReliability.LOST) return null
        remember(fix)
        return fix
    }

    /** Collect multiple high-accuracy fixes for a bounded time window and return the best one. */
    suspend fun collectHighAccuracyFix(
        durationMillis: Long = HIGH_ACCURACY_SEARCH_MS,
        seed: CriticalLocationFix? = peekRecentFix(),
        forEscortStart: Boolean = false,
    ): CriticalLocationFix? {
        // With no permission or providers, the caller's seed comes back unchanged and no request
        // is made.
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) return seed
        // Only one search runs at a time, and a search takes over from a warmup.
        stopEscortWarmup()
        stopTransientSearch()

        return suspendCancellableCoroutine { cont ->
            var best = seed
            var receivedFixes = 0
            val resumed = AtomicBoolean(false)
            val startedAt = SystemClock.elapsedRealtime()
            lateinit var callback: LocationCallback
            lateinit var timeout: Runnable

            fun finish() {
                // Timeout, early stop, a start fix and request failure can each call finish; the
                // compare-and-set lets only the first one clean up and resume.
                if (!resumed.compareAndSet(false, true)) return
                mainHandler.removeCallbacks(timeout)
                fusedLocation.removeLocationUpdates(callback)
                synchronized(lock) {
                    // Clears the shared fields only if a newer search has not already replaced
                    // them.
                    if (transientCallback === callback) transientCallback = null
                    if (transientTimeout === timeout) transientTimeout = null
                }
                best?.let(::remember)
                if (cont.isActive) cont.resume(best)
            }

            callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    result.locations.forEach { location ->
                        val candidate = location.toCriticalFix()
                        // In escort-start mode, the first fix accurate to 20 m and at most 5 s old
                        // wins outright without being ranked, and the search ends.
                        if (
                            forEscortStart &&
                            isFreshEscortStartFix(
                                candidate.accuracy,
                                candidate.ageMillis(),
                            )
                        ) {
                            best = candidate
                            finish()
                            return
                        }
                        receivedFixes++
                        if (candidate.isBetterThan(best)) best = candidate
                    }
                    // Early stop applies only to normal searches. For example, with 15 m fixes
                    // arriving at 0.5 s, 1.5 s and 2.6 s, the batch at 2.6 s has 3 fixes and 2.6 s
                    // elapsed, so the search finishes. The 20 m test is on the best fix so far,
                    // which may be the seed.
                    if (
                        !forEscortStart &&
                        receivedFixes >= MINIMUM_SEARCH_FIXES &&
                        best != null &&
                        (best?.accuracy ?: Float.MAX_VALUE) <= EARLY_STOP_ACCURACY_METERS &&
                        SystemClock.elapsedRealtime() - startedAt >= MINIMUM_SEARCH_DURATION_MS
                    ) {
                        finish()
                    }
                }
            }
            timeout = Runnable { finish() }

            synchronized(lock) {
                transientCallback = callback
                transientTimeout = timeout
            }
            // Cancellation does not resume the continuation. Cleanup is posted to the main looper,
            // where the timeout and the callbacks run.
            cont.invokeOnCancellation {
                mainHandler.post {
                    mainHandler.removeCallbacks(timeout)
                    fusedLocation.removeLocationUpdates(callback)
                }
            }

            // The request ends itself after durationMillis or 8 updates, whichever comes first.
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                SEARCH_UPDATE_INTERVAL_MS,
            ).setMinUpdateIntervalMillis(SEARCH_MIN_UPDATE_INTERVAL_MS)
                .setDurationMillis(durationMillis)
                .setMaxUpdates(MAX_SEARCH_UPDATES)
                .setWaitForAccurateLocation(false)
                .build()
            // The handler timeout ends the search even if the provider delivers nothing within the
            // window.
            mainHandler.postDelayed(timeout, durationMillis)
            fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { finish() }
        }
    }

    /** Live high-accuracy fixes; only strictly newer, fresh (< 5 s) and reliable ones are emitted. */
    internal fun navigationFixes(): Flow<CriticalLocationFix> = callbackFlow {
        // This flow requires fine location; coarse permission alone ends the flow with no fixes.
        if (ContextCompat.checkSelfPermission(
                appContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            close()
            return@callbackFlow
        }
        // Tracks the newest emitted timestamp, so repeated or older fixes are dropped. Zero
        // accepts any first fix.
        var lastTimestamp = 0L
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val fix = result.lastLocation?.toCriticalFix() ?: return
                // Only the batch's last location is considered, and it must be strictly newer,
                // less than 5 s old and RELIABLE.
                if (
                    fix.elapsedRealtimeNanos > lastTimestamp &&
                    fix.ageMillis() < NAVIGATION_FIX_MAX_AGE_MS &&
                    fix.reliability() == GpsReliability.RELIABLE
                ) {
                    lastTimestamp = fix.elapsedRealtimeNanos
                    // trySend does not suspend, and its result is ignored.
                    trySend(fix)
                }
            }
        }
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1_000L,
        ).setMinUpdateIntervalMillis(1_000L)
            .setMaxUpdateAgeMillis(0L)
            .setWaitForAccurateLocation(false)
            .build()
        try {
            fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnFailureListener { close() }
        } catch (_: SecurityException) {
            close()
        }
        // Updates are removed when the collector cancels or the flow is closed.
        awaitClose { fusedLocation.removeLocationUpdates(callback) }
    }

    /**
     * Returns true once the request is issued, before the provider confirms it. A later failure
     * only clears the tracking state.
     */
    fun startEscortTracking(onFix: ((CriticalLocationFix) -> Unit)? = null): Boolean {
        if (!canUseLocation() || !LocationManagerCompat.isLocationEnabled(locationManager)) return false
        stopEscortWarmup()
        // The listener is replaced even when tracking is already running, so a second call only
        // changes who receives fixes.
        escortListener = onFix
        if (escortCallback != null) return true
        // Seeds the escort fix from the cache, so latestEscortFix has a value before the first
        // update arrives.
        escortFix = peekRecentFix()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach { location ->
                    val fix = location.toCriticalFix()
                    // Each delivered fix becomes the escort fix and reaches the listener whatever
                    // its reliability; remember decides separately whether it enters the shared
                    // cache.
                    escortFix = fix
                    remember(fix)
                    escortListener?.invoke(fix)
                }
            }
        }
        escortCallback = callback
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            ESCORT_UPDATE_INTERVAL_MS,
        ).setMinUpdateIntervalMillis(ESCORT_MIN_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(ESCORT_MIN_DISTANCE_METERS)
            .setMaxUpdateDelayMillis(ESCORT_MAX_UPDATE_DELAY_MS)
            .setWaitForAccurateLocation(false)
            .build()
        fusedLocation.requestLocationUpdates(request, callback, Looper.getMainLooper())
            .addOnFailureListener {
                // Cleared only if this request is still the active one, so a failed old request
                // cannot cancel a newer tracking session.
                if (escortCallback === callback) {
                    escortCallback = null
                    escortListener = null
                }
            }
        return true
    }

    fun stopEscortTracking(): CriticalLocationFix? {
        escortCallback?.let(fusedLocation::removeLocationUpdates)
        escortCallback = null
        escortListener = null
        // The final fix is the escort fix if it is up to 120 s old and not LOST, otherwise the
        // best cached fix under the same limits.
        val final = latestEscortFix(120_000L) ?: peekRecentFix()
        escortFix = null
        return final
    }

    /**
     * Stops every session this class holds except navigation flows, which end with their
     * collectors.
     */
    fun stopAll() {
        stopEscortWarmup()
        stopTransientSearch()
        stopEscortTracking()
    }

    /**
     * The fields are swapped out under the lock; the handler and the client are then called
     * outside it.
     */
    private fun stopTransientSearch() {
        val callback: LocationCallback?
        val timeout: Runnable?
        synchronized(lock) {
            callback = transientCallback
            timeout = transientTimeout
            transientCallback = null
            transientTimeout = null
        }
        timeout?.let(mainHandler::removeCallbacks)
        callback?.let(fusedLocation::removeLocationUpdates)
    }

    /**
     * A fix replaces the cache when the cache is empty, when the fix ranks higher, or when it is
     * strictly newer. An older fix therefore replaces the cache only by ranking higher.
     */
    private fun remember(fix: CriticalLocationFix) {
        val current = cachedFix
        if (
            fix.isBetterThan(current) ||
            current == null ||
            fix.elapsedRealtimeNanos > current.elapsedRealtimeNanos
        ) {
            cachedFix = fix
        }
    }

    /**
     * Either fine or coarse permission is enough here.
     */
    private fun canUseLocation(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                appContext,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * A failed query resumes with null rather than throwing. This method has no timeout of its
     * own, so callers bound the wait where they need to.
     */
    private suspend fun awaitLastLocation(): Location? = suspendCancellableCoroutine { cont ->
        fusedLocation.lastLocation
            .addOnSuccessListener { if (cont.isActive) cont.resume(it) }
            .addOnFailureListener { if (cont.isActive) cont.resume(null) }
    }

    /**
     * Accuracy and speed become null when the Location does not report them, so no default 0 is
     * mistaken for a perfect reading.
     */
    private fun Location.toCriticalFix(): CriticalLocationFix =
        CriticalLocationFix(
            latitude = latitude,
            longitude = longitude,
            accuracy = if (hasAccuracy()) accuracy else null,
            speed = if (hasSpeed()) speed else null,
            elapsedRealtimeNanos = elapsedRealtimeNanos,
        )

    companion object {
        @Volatile private var instance: CriticalLocationManager? = null

        // Double-checked locking on a volatile field. Only the first caller's context is used,
        // reduced to its application context.
        fun get(context: Context): CriticalLocationManager =
            instance ?: synchronized(this) {
                instance ?: CriticalLocationManager(context).also { instance = it }
            }
    }
}
