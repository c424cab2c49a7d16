package fr.quatania.sos.ajaxbridge

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Calls onHeld once the pointer has stayed down for 3 seconds, then waits for the release.
internal fun pointerHold3SecondsGesture(
    onHeld: () -> Unit
): suspend AwaitPointerEventScope.() -> Unit = {
    awaitFirstDown(requireUnconsumed = false)
    // A release or a cancellation before 3 seconds gives true or false; only the timeout gives null.
    val releasedEarly = withTimeoutOrNull(3_000) {
        waitForUpOrCancellation() != null
    }
    if (releasedEarly == null) {
        // Reached when the 3-second timeout expires before the pointer goes up.
        onHeld()
        // Waits for the same press to end before the gesture finishes.
        waitForUpOrCancellation()
    }
}
