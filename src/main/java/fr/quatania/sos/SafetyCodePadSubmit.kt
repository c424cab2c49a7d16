/*
 * Passes the entered code to onSubmit: acceptance dismisses the pad, while rejection clears the
 * code and raises the invalid flag for the UI.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodePadSubmit(
    private val onSubmit: (String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val code: MutableState<String>,
    private val invalidCode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (onSubmit(code.value)) {
            onDismiss()
        } else {
            code.value = ""
            invalidCode.value = true
        }
    }
}
