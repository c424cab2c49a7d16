package fr.quatania.sos.location

private const val RELIABLE_ACCURACY_METERS = 35f
private const val DEGRADED_ACCURACY_METERS = 150f

private const val HIGH_ACCURACY_SEARCH_MS = 8_000L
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

fun classifyGpsReliability(accuracy: Float?, ageMillis: Long): GpsReliability = when {
    // Age is checked first, so a fix older than 120 s, or with a negative age, is LOST whatever
    // its accuracy.
    ageMillis < 0L || ageMillis > MAX_DEGRADED_AGE_MS -> GpsReliability.LOST
    // Example: 30 m accuracy at 40 s old skips this branch and ends DEGRADED.
    accuracy != null && accuracy <= RELIABLE_ACCURACY_METERS && ageMillis <= MAX_RELIABLE_AGE_MS ->
        GpsReliability.RELIABLE
    // The negated comparison also sends NaN to LOST. A null accuracy within 120 s is always
    // DEGRADED.
    accuracy != null && !(accuracy <= DEGRADED_ACCURACY_METERS) -> GpsReliability.LOST
    else -> GpsReliability.DEGRADED
}

// Startposition: höchstens 20 m ungenau und höchstens 5 s alt.
fun isFreshEscortStartFix(accuracy: Float?, ageMillis: Long): Boolean =
    accuracy != null &&
        accuracy in 0f..20f &&
        ageMillis in 0L..5_000L

/**
 * Orders the classes for isBetterThan; a higher rank is better.
 */
internal val GpsReliability.rank: Int
    get() = when (this) {
        GpsReliability.RELIABLE -> 2
        GpsReliability.DEGRADED -> 1
        GpsReliability.LOST -> 0
    }
