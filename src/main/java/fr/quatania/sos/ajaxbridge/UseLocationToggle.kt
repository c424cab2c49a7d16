/*
 * Toggle callback that copies every checked value, true or false, into the given mutable state.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.runtime.MutableState

private class UseLocationToggle(
    private val useLocationState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        useLocationState.value = checked
    }
}
