/*
 * Closes the dissociation dialog by clearing its shared flag, then runs the dissociate callback.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class DissociationDialogConfirm(
    private val onDissociate: () -> Unit,
    private val confirmDissociation: MutableState<Boolean>,
) {
    operator fun invoke() {
        confirmDissociation.value = false
        onDissociate()
    }
}
