/*
 * Returns a click handler that stores the given press in the shared editingPress state.
 */
package fr.quatania.sos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.quatania.sos.bluetooth.ShellyButtonPress

@Composable internal fun SetEditingPressAction(press: ShellyButtonPress, editingPress: MutableState<ShellyButtonPress>): () -> Unit { return { editingPress.value = press } }
