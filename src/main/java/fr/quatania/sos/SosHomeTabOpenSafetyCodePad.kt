package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenSafetyCodePad(
    private val showSafetyCodePad: MutableState<Boolean>,
) {
    /**
     * Only sets the flag to true, so repeated calls leave it shown.
     */
    operator fun invoke() {
        showSafetyCodePad.value = true
    }
}
