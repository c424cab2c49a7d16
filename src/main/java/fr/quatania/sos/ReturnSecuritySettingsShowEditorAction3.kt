/*
 * Callback private to this file that sets the shared showEditorState flag to true.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

private class ReturnSecuritySettingsShowEditorAction3(
    private val showEditorState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditorState.value = true
    }
}
