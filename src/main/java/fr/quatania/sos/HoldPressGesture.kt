/*
 * Sets the press state to true while a pointer is held, then resets it to false on release or
 * cancellation.
 */
package fr.quatania.sos

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.awaitHoldPress(
    pressed: MutableState<Boolean>,
    offset: Offset,
) {
    pressed.value = true
    try {
        tryAwaitRelease()
    } finally {
        pressed.value = false
    }
}
