/*
 * Writes each new draft text into the shared Compose state, so its readers recompose.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class ChatDraftUpdater(private val chatDraft: MutableState<String>) : (String) -> Unit {
    override fun invoke(newValue: String) {
        chatDraft.value = newValue
    }
}
