/*
 * Wraps selectMode as a no-argument callback that always passes the same five shared states plus
 * the mode "register".
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SelectRegisterMode(
    private val modeState: MutableState<String>,
    private val challengeState: MutableState<String?>,
    private val codeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Only this final mode string differs from SelectResetMode, so both act on the same
        // states.
        selectMode(modeState, challengeState, codeState, passwordState, errorState, "register")
    }
}
