package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenNotificationCenter(
    private val showNotificationCenter: MutableState<Boolean>,
) {
    /**
     * Only sets the flag to true and never hides the notification center.
     */
    operator fun invoke() {
        showNotificationCenter.value = true
    }
}
