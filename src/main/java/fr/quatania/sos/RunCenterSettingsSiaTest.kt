/*
 * Runs the SIA test, ignores any failure, then clears the testing flag.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal suspend fun runCenterSettingsSiaTest(onSiaTest: suspend () -> Boolean, testingSia: MutableState<Boolean>) {
    runCatching { onSiaTest() }
    testingSia.value = false
}
