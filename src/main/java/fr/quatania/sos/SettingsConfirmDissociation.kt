/*
 * Sets the shared confirmation flag to true; nothing here sets it back to false.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SettingsConfirmDissociation(
    private val confirmDissociation: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDissociation.value = true
    }
}
