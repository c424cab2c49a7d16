package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

/**
 * Leaves full screen, then raises the alert, so whatever the alert opens is not under the map.
 */
internal class SafetyActionsOnPanic(
    private val onPanic: () -> Unit,
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
        onPanic()
    }
}
