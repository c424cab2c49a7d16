/*
 * Makes selectMode callable with no arguments, forwarding the five stored states and the fixed
 * mode "reset".
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SelectResetMode(
    private val modeState: MutableState<String>,
    private val challengeState: MutableState<String?>,
    private val codeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The states are held since construction, so each call passes their current values, with
        // "reset" as mode.
        selectMode(modeState, challengeState, codeState, passwordState, errorState, "reset")
    }
}
