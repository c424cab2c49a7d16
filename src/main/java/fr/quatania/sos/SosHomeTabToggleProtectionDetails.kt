package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabToggleProtectionDetails(
    private val showProtectionDetails: MutableState<Boolean>,
) {
    /**
     * Flips visibility, so two calls in a row restore the original state.
     */
    operator fun invoke() {
        showProtectionDetails.value =
            !showProtectionDetails.value
    }
}
