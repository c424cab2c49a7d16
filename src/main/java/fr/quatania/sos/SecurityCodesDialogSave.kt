/*
 * Hands the current security and duress codes to onSave, in that order, and does no checking of
 * its own.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SecurityCodesDialogSave(
    private val onSave: (String, String) -> Unit,
    private val securityCode: MutableState<String>,
    private val duressCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSave(securityCode.value, duressCode.value)
    }
}
