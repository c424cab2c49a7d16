package fr.quatania.sos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the centre test unless one is already running, and clears the flag when it ends. */
internal class CenterSettingsTestAction(
    private val scope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val onTest: suspend () -> Boolean
) : () -> Unit {
    override fun invoke() {
        // Taps during a running test are dropped, so tests never overlap.
        if (!testing.value) {
            testing.value = true
            scope.launch {
                // Exceptions and the result are discarded, so a failed test still clears the flag.
                runCatching { onTest() }
                testing.value = false
            }
        }
    }
}
