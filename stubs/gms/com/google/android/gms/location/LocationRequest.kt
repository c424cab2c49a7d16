// Stand-in for Google Play services' LocationRequest (com.google.android.gms:play-services-location):
// the settings FusedLocationProviderClient.kt applies to its android.location.LocationManager request.
package com.google.android.gms.location

class LocationRequest private constructor(
    val priority: Int,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
    val maxUpdates: Int,
    val durationMillis: Long,
    val maxUpdateAgeMillis: Long,
) {
    class Builder(private val priority: Int, intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f
        private var maxUpdates = Int.MAX_VALUE
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 0L

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float) = apply { minUpdateDistanceMeters = meters }
        fun setMaxUpdates(count: Int) = apply { maxUpdates = count }
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }

        /** Age up to which a position already held is given at once (0: none). */
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }

        /** Positions are given as they come here: no batching delay. */
        fun setMaxUpdateDelayMillis(millis: Long) = this

        /** Positions are given as they come here, accurate or not. */
        fun setWaitForAccurateLocation(wait: Boolean) = this

        fun build() = LocationRequest(
            priority,
            minUpdateIntervalMillis,
            minUpdateDistanceMeters,
            maxUpdates,
            durationMillis,
            maxUpdateAgeMillis,
        )
    }
}
