/*
 * Callback that shows the custom-duration input by setting the shared flag.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardOpenCustom(
    private val showCustomDuration: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showCustomDuration.value = true
    }
}
