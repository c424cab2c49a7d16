/*
 * Sets the safety-code-pad flag to true, as a plain callable instead of a function type.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenSafetyCodePadFromHome(
    private val showSafetyCodePad: MutableState<Boolean>,
) {
    operator fun invoke() {
        showSafetyCodePad.value = true
    }
}
