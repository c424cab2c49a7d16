/*
 * Flips the shared 3D flag each time it is invoked, as a click callback.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableState

internal class MapPanelToggleThreeD(private val threeD: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        threeD.value = !threeD.value
    }
}
