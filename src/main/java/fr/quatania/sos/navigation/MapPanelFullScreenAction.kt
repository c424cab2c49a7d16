package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

/**
 * Each call switches the shared full-screen flag.
 */
internal class MapPanelFullScreenAction(private val fullScreen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        fullScreen.value = !fullScreen.value
    }
}
