/*
 * Fills a dropdown menu for one safe zone. "Voir" is always offered, while "Modifier" and
 * "Supprimer" appear only for zones that can be deleted and are not system-managed. Each handler
 * is remembered against close and zone and writes into the MutableState holders passed in.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.quatania.sos.network.SafeZone

@Composable
internal fun ColumnScope.ReperesMenuContent(
    close: () -> Unit,
    zone: SafeZone,
    syncing: Boolean,
    preview: MutableState<SafeZone?>,
    editedZone: MutableState<SafeZone?>,
    showEditor: MutableState<Boolean>,
    pendingDeletion: MutableState<SafeZone?>,
) {
    // Preview stays available during a sync, unlike the two items below.
    DropdownMenuItem(
        text = { Text("Voir") },
        onClick = remember(close, zone, calculation = { ReperesPreviewZoneClick(close, zone, preview) })
    )
    // Editing and deletion are only offered for user-owned zones
    if (zone.canDelete && !zone.systemManaged) {
        // With enabled set to !syncing, the item stays visible during a sync but cannot be
        // clicked.
        DropdownMenuItem(
            text = { Text("Modifier") },
            onClick = remember(
                close,
                zone,
                calculation = { ReperesEditZoneClick(close, zone, editedZone, showEditor) }),
            enabled = !syncing
        )
        // Only marks the zone in pendingDeletion; the deletion itself happens elsewhere.
        DropdownMenuItem(
            text = { Text("Supprimer") },
            onClick = remember(
                close,
                zone,
                calculation = {
                    ReperesDeleteZoneClick(
                        close,
                        zone,
                        pendingDeletion
                    )
                }),
            enabled = !syncing
        )
    }
}
