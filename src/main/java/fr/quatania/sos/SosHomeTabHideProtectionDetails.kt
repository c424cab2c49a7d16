/*
 * Function object that sets the shared protection-details flag to false; repeated calls leave it
 * false.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabHideProtectionDetails(
    private val showProtectionDetails: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showProtectionDetails.value = false
    }
}
