/*
 * Runs close, then stores zone in pendingDeletion; it removes nothing itself and only marks the
 * zone as awaiting deletion.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesDeleteZoneClick(
    private val close: () -> Unit,
    private val zone: SafeZone,
    private val pendingDeletion: MutableState<SafeZone?>,
) : () -> Unit {
    override fun invoke() {
        close()
        pendingDeletion.value = zone
    }

}
