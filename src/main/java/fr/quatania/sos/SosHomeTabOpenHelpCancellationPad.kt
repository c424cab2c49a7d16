/*
 * Function object that sets the shared help-cancellation-pad flag to true; repeated calls keep it
 * true.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenHelpCancellationPad(
    private val showHelpCancellationPad: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHelpCancellationPad.value = true
    }
}
