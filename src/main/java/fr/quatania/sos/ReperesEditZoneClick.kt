/*
 * Runs close, then stores zone in editedZone and shows the editor; editedZone is set first, so the
 * editor opens already holding this zone.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesEditZoneClick(
    private val close: () -> Unit,
    private val zone: SafeZone,
    private val editedZone: MutableState<SafeZone?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        close()
        editedZone.value = zone
        showEditor.value = true
    }

}
