/*
 * Sets the same help-cancellation-pad flag to true, as a plain callable instead of a function
 * type.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenHelpCancellationPadAgain(
    private val showHelpCancellationPad: MutableState<Boolean>,
) {
    operator fun invoke() {
        showHelpCancellationPad.value = true
    }
}
