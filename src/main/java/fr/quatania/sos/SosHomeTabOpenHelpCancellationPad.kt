package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenHelpCancellationPad(
    private val showHelpCancellationPad: MutableState<Boolean>,
) {
    /**
     * Only sets the flag to true, so calling it twice changes nothing.
     */
    operator fun invoke() {
        showHelpCancellationPad.value = true
    }
}
