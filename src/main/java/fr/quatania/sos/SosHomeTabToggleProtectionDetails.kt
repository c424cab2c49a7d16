/*
 * Function object that inverts the shared protection-details flag on each call, so two calls
 * restore the original value.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabToggleProtectionDetails(
    private val showProtectionDetails: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProtectionDetails.value =
            !showProtectionDetails.value
    }
}
