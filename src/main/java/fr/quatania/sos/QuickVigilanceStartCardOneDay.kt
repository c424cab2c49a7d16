/*
 * Closes the custom-duration input, then calls onStart with a fixed 1440.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardOneDay(
    private val onStart: (Int) -> Unit,
    private val showCustomDuration: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCustomDuration.value = false
        // 1440 equals 24 × 60, matching a one-day length if onStart takes minutes.
        onStart(1440)
    }
}
