package fr.quatania.sos

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CenterSettingsSiaTestAction(
    private val scope: CoroutineScope,
    private val testingSia: MutableState<Boolean>,
    private val onSiaTest: suspend () -> Boolean
) : () -> Unit {
    override fun invoke() {
        // Ignore the request while a SIA test is already running
        if (testingSia.value) return
        // Set before launching, so a repeat call is rejected at once.
        testingSia.value = true
        // Same form as the centre test: a failed test is caught and still clears the flag.
        scope.launch { runCenterSettingsSiaTest(onSiaTest, testingSia) }
    }
}
