/*
 * Closes the custom-duration input and starts with the given minutes when they are present.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardStart(
    private val minutes: Int?,
    private val onStart: (Int) -> Unit,
    private val showCustomDuration: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Null minutes makes this a no-op: the input stays open and onStart is not called.
        minutes?.let {
            showCustomDuration.value = false
            onStart(it)
        }
    }
}
