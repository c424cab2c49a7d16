/*
 * Function object that sets the shared safety-code-pad flag to true on each call.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenSafetyCodePad(
    private val showSafetyCodePad: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSafetyCodePad.value = true
    }
}
