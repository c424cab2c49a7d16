/*
 * Function object that sets the shared notification-center flag to true; repeated calls keep it
 * true.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SosHomeTabOpenNotificationCenter(
    private val showNotificationCenter: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNotificationCenter.value = true
    }
}
