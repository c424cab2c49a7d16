/*
 * Stores each new payload string into the shared Compose state, so its readers recompose.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class PayloadUpdater(private val payload: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        payload.value = newValue
    }
}
