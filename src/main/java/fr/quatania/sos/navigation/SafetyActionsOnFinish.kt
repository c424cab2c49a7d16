package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

/**
 * Leaves full screen, then asks to finish, so the code entry is not under the map.
 */
internal class SafetyActionsOnFinish(
    private val onFinish: () -> Unit,
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        fullScreen.value = false
        onFinish()
    }
}
