/*
 * Polls navigation data for one session without end, writing each result, its elapsed-realtime
 * timestamp and a failure flag into shared states; it stops only when the calling coroutine is
 * cancelled.
 */
package fr.quatania.sos.navigation

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

internal suspend fun escortNavigationLoader(
    sessionId: String,
    latestLoader: State<(suspend (String) -> EscortNavigationData)?>,
    data: MutableState<EscortNavigationData?>,
    fetchedAt: MutableState<Long?>,
    fetchFailed: MutableState<Boolean>
) {
    var failures = 0
    while (true) {
        try {
            // A null loader makes !! throw, which the generic catch counts as a failure.
            data.value = latestLoader.value!!(sessionId)
            fetchedAt.value = SystemClock.elapsedRealtime()
            fetchFailed.value = false
            failures = 0
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation ends the loop instead of counting as a failure.
            throw cancelled
        } catch (ignored: Exception) {
            fetchFailed.value = true
            // Each failure lengthens the next wait: 1 gives 20 s, 2 gives 40 s, 3 or more cap at
            // 60 s; one success resets it to 30 s.
            failures++
        }
        // Poll every 30 s; after failures, back off exponentially up to 60 s.
        delay(if (failures == 0) 30_000L else minOf(10_000L * (1L shl minOf(failures, 3)), 60_000L))
    }
}
