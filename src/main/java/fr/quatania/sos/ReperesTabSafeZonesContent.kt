/*
 * Draws one row per safe zone inside the caller's column, with an icon, the label, the address,
 * the radius and an options menu. The zone's type selects an entry of SafeZoneTypeOptions, which
 * supplies the icon and a fallback label. The four MutableState holders are not read here. They
 * are passed unchanged, with the zone and the syncing flag, to ReperesMenuContent inside each
 * row's menu.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.network.SafeZone

@Composable
internal fun ColumnScope.ReperesTabSafeZonesContent(
    safeZones: List<SafeZone>,
    syncing: Boolean,
    previewState: MutableState<SafeZone?>,
    editedZoneState: MutableState<SafeZone?>,
    showEditorState: MutableState<Boolean>,
    pendingDeletionState: MutableState<SafeZone?>,
) {
    safeZones.forEachIndexed { index, zone ->
        if (index > 0) {
            HorizontalDivider(
                color = reperesBorder,
            )
        }
        // An unmatched zone type falls back to the last option, so SafeZoneTypeOptions must not be
        // empty because last() would throw; if types repeat, the first match wins.
        val option = SafeZoneTypeOptions.firstOrNull { it.type == zone.zoneType }
            ?: SafeZoneTypeOptions.last()
        // A blank or whitespace-only label is replaced by the option's label, and the same text
        // serves as the row title and in the menu description.
        val accessibleLabel = zone.label.ifBlank { option.label }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ReperesIcon(icon = option.icon)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = accessibleLabel,
                    color = AppInk,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                // A null address shows a fixed placeholder, and long addresses are cut to two
                // lines with an ellipsis.
                Text(
                    text = zone.address ?: "Position enregistrée",
                    color = TextSoft,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    text = "Rayon ${zone.radiusMeters} m",
                    color = reperesLight,
                    fontSize = 12.sp,
                )
            }
            ReperesMenu(description = "Options de $accessibleLabel") { close ->
                ReperesMenuContent(
                    close,
                    zone,
                    syncing,
                    previewState,
                    editedZoneState,
                    showEditorState,
                    pendingDeletionState,
                )
            }
        }
    }
}
