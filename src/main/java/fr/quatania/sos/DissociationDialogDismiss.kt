/*
 * Dismiss handler: clears the shared dialog flag without calling any dissociation callback.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class DissociationDialogDismiss(
    private val confirmDissociation: MutableState<Boolean>,
) {
    operator fun invoke() {
        confirmDissociation.value = false
    }
}
