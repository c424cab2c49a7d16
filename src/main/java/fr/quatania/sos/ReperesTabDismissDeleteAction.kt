/*
 * Cancels a pending safe zone deletion by clearing the shared pending-deletion state, without
 * deleting anything.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState
import fr.quatania.sos.network.SafeZone

internal class ReperesTabDismissDeleteAction(
    private val pendingDeletionState: MutableState<SafeZone?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeletionState.value = null
    }
}
