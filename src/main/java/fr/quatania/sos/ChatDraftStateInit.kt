/*
 * Creates a new Compose state holding an empty chat draft on each call.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChatDraftStateInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
