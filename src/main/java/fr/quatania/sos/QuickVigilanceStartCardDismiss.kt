/*
 * Callback that hides the custom-duration input by clearing the shared flag.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardDismiss(
    private val showCustomDuration: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCustomDuration.value = false
    }
}
