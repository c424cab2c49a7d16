/*
 * Returns null for any item, so it can serve as a content-type function that never distinguishes
 * items.
 */
package fr.quatania.sos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun ColumnScope.JournalCardContent(
    expanded: Boolean,
    technical: List<HistoryJournalRow>,
    expandedDays: SnapshotStateMap<LocalDate, Boolean>,
    date: LocalDate,
) {
    // The click area covers the whole header width and is at least 56 dp tall, with padding inside
    // it, so the tap target never shrinks below that height.
    Row(
        Modifier
            .fillMaxWidth()
            // Toggles the technical journals of this day
            .clickable(
                role = Role.Button,
                onClick = { expandedDays[date] = !expanded },
            )
            .defaultMinSize(minHeight = 56.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        JournalIcon(Icons.Default.Settings)
        // Weight 1f makes the label take the leftover width, which pushes the count and arrow to
        // the end of the row.
        Text(
            "Journaux techniques",
            Modifier.weight(1f),
            color = journalText,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Uses the singular only for exactly one row: a size of 1 gives "1 entrée", while 0 gives
        // "0 entrées" and 3 gives "3 entrées".
        Text(
            if (technical.size == 1) "1 entrée" else "${technical.size} entrées",
            color = journalMuted,
            fontSize = 12.sp,
        )
        // The arrow points up while expanded and down while collapsed, and its content description
        // changes along with it.
        Icon(
            if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
            contentDescription = if (expanded) "Réduire" else "Afficher",
            modifier = Modifier.size(18.dp),
            tint = journalMuted,
        )
    }
    // The header is always drawn, but the rows are composed only while expanded.
    if (expanded) {
        technical.forEach { row ->
            HorizontalDivider(color = journalBorder)
            // Each row shows only its `latest` entry.
            JournalStep(row.latest, false)
        }
    }
}
