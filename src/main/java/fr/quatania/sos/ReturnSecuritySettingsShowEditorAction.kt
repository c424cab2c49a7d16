/*
 * Zero-argument callback that only ever sets the shared Boolean state to true.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ReturnSecuritySettingsShowEditorAction(
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Writing MutableState triggers recomposition wherever this value is read.
        showEditorState.value = true
    }
}
