/*
 * Opens the zone editor for a new zone, first setting editedZone to null so no earlier zone stays
 * loaded.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesAddZoneClick(
    private val editedZone: MutableState<SafeZone?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editedZone.value = null
        showEditor.value = true
    }

}
