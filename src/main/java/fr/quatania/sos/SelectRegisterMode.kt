/*
 * Binds the mode "register" and five Compose states into a no-argument function object that calls
 * selectMode whenever it is invoked.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SelectRegisterMode(
    private val modeDelegate: MutableState<String>,
    private val challengeDelegate: MutableState<String?>,
    private val codeDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // Each invoke passes the same five state objects held since construction.
        selectMode(modeDelegate, challengeDelegate, codeDelegate, passwordDelegate, errorDelegate, "register")
    }
}
