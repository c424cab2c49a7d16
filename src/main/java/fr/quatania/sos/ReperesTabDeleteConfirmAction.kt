/*
 * Confirms a safe zone deletion: it clears the pending-deletion state first, then passes the
 * zone's id to onDelete.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesTabDeleteConfirmAction(
    private val onDelete: (String) -> Unit,
    private val zone: SafeZone,
    private val pendingDeletionState: MutableState<SafeZone?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletionState.value = null
        onDelete(zone.id)
    }
}
