/*
 * Renders the history tab as a scrolling journal of session rows, with bottom sheets for choosing
 * a period and for viewing one row's details. History entries are turned into rows by
 * historyJournalRows, filtered by session kind and by a period counted in days, then grouped by
 * calendar day. Each stage is remembered and recomputed only when its inputs change. All day and
 * time logic shares one zone and French formatters, and exportJournal shares the filtered entries
 * as plain text. Kind and period survive recreation through rememberSaveable, while menu, sheet,
 * selection and day-expansion state are kept only in memory.
 */
package fr.quatania.sos

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * All day grouping, "today" and time formatting use this fixed zone rather than the device zone,
 * so a row's day does not change with device settings.
 */
private val JournalZone = ZoneId.of("Europe/Paris")
private val JournalDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRANCE)
private val JournalTime = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)

private val journalSurface: Color @Composable get() =
    appearanceColor(Color(0xFF101722), LightCard)

internal val journalBorder: Color @Composable get() =
    appearanceColor(Color(0xFF2A3443), LightBorder)

internal val journalMuted: Color @Composable get() =
    appearanceColor(Color(0xFFADB8C9), LightMuted)

internal val journalText: Color @Composable get() =
    appearanceColor(Color(0xFFF4F6FA), LightInk)

private val journalSelected: Color @Composable get() =
    appearanceColor(Color(0xFF363F79), LightViolet)

private val journalGreen: Color @Composable get() =
    appearanceColor(Color(0xFF77EB9A), LightGreen)

private val journalRed: Color @Composable get() =
    appearanceColor(Color(0xFFFF9B9B), LightRed)

private val journalAmber: Color @Composable get() =
    appearanceColor(Color(0xFFF6C576), LightAmber)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryTab(entries: List<AppHistoryEntry>) {
    val context = LocalContext.current
    // Null means no kind filter, so every kind is shown.
    var selectedKind by rememberSaveable { mutableStateOf<HistorySessionKind?>(null) }
    var selectedPeriod by rememberSaveable { mutableStateOf(HistoryPeriod.entries.first()) }
    var showMenu by remember { mutableStateOf(false) }
    var periodExpanded by remember { mutableStateOf(false) }
    var selectedRow by remember { mutableStateOf<HistoryJournalRow?>(null) }
    val expandedDays = remember { mutableStateMapOf<LocalDate, Boolean>() }
    // Recomputed on every recomposition and used as a remember key below, so the period filter
    // moves forward once the date changes and the tab recomposes.
    val today = LocalDate.now(JournalZone)
    val rows = remember(entries) { historyJournalRows(entries) }
    val filtered = remember(rows, selectedKind, selectedPeriod, today) {
        rows.filter { row ->
            val day = journalDay(row.latest.createdAt)
            val maximumAge = selectedPeriod.days
            (selectedKind == null || row.kind == selectedKind) && (
                maximumAge == null || day == null || !day.isBefore(today.minusDays((maximumAge - 1).toLong())) && !day.isAfter(today)
                )
        }
    }
    // groupBy keeps days in the order they first appear in `filtered`, so group order follows the
    // row order from historyJournalRows. Rows with no usable timestamp collect under a null key.
    val grouped = remember(filtered) { filtered.groupBy { journalDay(it.latest.createdAt) } }
    val background = Brush.verticalGradient(
        listOf(
            appearanceColor(Color(0xFF12182D), LightCanvas),
            appearanceColor(Color(0xFF090D16), LightCanvas),
            appearanceColor(Color(0xFF070B12), LightCanvas)
        )
    )
    LazyColumn(
        Modifier.fillMaxSize().background(background),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        item {
            HistoryHeader(
                filteredEntries = filtered,
                selectedPeriod = selectedPeriod,
                menuExpanded = showMenu,
                onMenuExpanded = { showMenu = it },
                onPeriod = { periodExpanded = true },
                onExport = { exportJournal(context, filtered.flatMap { it.entries }) }
            )
        }
        item {
            HistoryKindFilter(selectedKind = selectedKind, onSelected = { selectedKind = it })
        }
        if (grouped.isEmpty()) {
            item { EmptyHistory(selectedPeriod) }
        } else {
            // Lazy item keys must be unique; groupBy gives one group per day, and the single null
            // group gets a fixed string key.
            val groups = grouped.entries.toList()
            items(
                count = groups.size,
                key = HistoryItemKey({ (it as Map.Entry<*, *>).key ?: "undated" }, groups),
                contentType = HistoryItemContentType(HistoryNullContentType, groups),
            ) { index ->
                val group = groups[index]
                val day = group.key
                // A choice stored in expandedDays wins. Otherwise only today and yesterday start
                // expanded. The undated group always uses the default, which is collapsed, because
                // a null day never equals today.
                val expanded = day?.let { expandedDays[it] } ?: (day == today || day == today.minusDays(1))
                JournalDayGroup(
                    day = day,
                    rows = group.value,
                    expanded = expanded,
                    onToggle = { if (day != null) expandedDays[day] = !expanded },
                    onRow = { selectedRow = it }
                )
            }
        }
    }
    if (periodExpanded) {
        ModalBottomSheet(onDismissRequest = { periodExpanded = false }, containerColor = journalSurface) {
            Column(Modifier.fillMaxWidth().padding(start = 18.dp, end = 18.dp, bottom = 22.dp)) {
                Text("Période", color = journalText, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                HistoryPeriod.entries.forEach { period ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) {
                                // Choosing a period also closes the sheet in the same click. The
                                // filter recomputes because selectedPeriod is one of its remember
                                // keys.
                                selectedPeriod = period
                                periodExpanded = false
                            }
                            .defaultMinSize(minHeight = 48.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(period.label, Modifier.weight(1f), color = journalText)
                        if (selectedPeriod == period) {
                            Icon(Icons.Default.Check, "Sélectionnée", tint = journalGreen)
                        }
                    }
                }
            }
        }
    }
    // The detail sheet exists only while a row is selected, and dismissing it clears the
    // selection.
    selectedRow?.let { row ->
        ModalBottomSheet(onDismissRequest = { selectedRow = null }, containerColor = journalSurface) {
            LazyColumn(
                Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)
            ) {
                journalDetailItems(row)
            }
        }
    }
}

@Composable
private fun HistoryHeader(
    filteredEntries: List<HistoryJournalRow>,
    selectedPeriod: HistoryPeriod,
    menuExpanded: Boolean,
    onMenuExpanded: (Boolean) -> Unit,
    onPeriod: () -> Unit,
    onExport: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Historique", color = journalText, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("${journalCount(filteredEntries.size)} · ${selectedPeriod.label}", color = journalMuted, fontSize = 13.sp)
        }
        Box {
            IconButton(onClick = { onMenuExpanded(true) }) {
                Icon(Icons.Default.MoreVert, "Options de l’historique", tint = journalText)
            }
            // Each item closes the menu before running its action.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { onMenuExpanded(false) }) {
                DropdownMenuItem(
                    text = { Text("Période") },
                    leadingIcon = { Icon(Icons.Default.DateRange, null) },
                    onClick = {
                        onMenuExpanded(false)
                        onPeriod()
                    }
                )
                DropdownMenuItem(
                    text = { Text("Exporter") },
                    leadingIcon = { Icon(Icons.Default.Share, null) },
                    onClick = {
                        onMenuExpanded(false)
                        onExport()
                    }
                )
            }
        }
    }
}

/** One chip per session kind, after an "all kinds" chip that stands for the null filter. */
@Composable
private fun HistoryKindFilter(selectedKind: HistorySessionKind?, onSelected: (HistorySessionKind?) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        (listOf(null) + HistorySessionKind.entries).forEach { kind ->
            FilterChip(
                selected = kind == selectedKind,
                onClick = { onSelected(kind) },
                label = {
                    Text(
                        when (kind) {
                            null -> "Tout"
                            HistorySessionKind.SOS -> "SOS"
                            HistorySessionKind.ESCORT -> "Escortes"
                            HistorySessionKind.VIGILANCE -> "Vigilances"
                        }
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = journalSurface,
                    labelColor = journalMuted,
                    selectedContainerColor = journalSelected,
                    selectedLabelColor = Color.White
                )
            )
        }
    }
}

@Composable
private fun EmptyHistory(selectedPeriod: HistoryPeriod) {
    JournalCard {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            JournalIcon(Icons.Default.History)
            Text("Aucune activité", color = journalText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                if (selectedPeriod.days == null) {
                    "Vos SOS, escortes et vigilances apparaîtront ici."
                } else {
                    "Rien d’enregistré sur la période « ${selectedPeriod.label} »."
                },
                color = journalMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/** A day's card: a header that toggles the day, then one activity row per session while expanded. */
@Composable
private fun JournalDayGroup(
    day: LocalDate?,
    rows: List<HistoryJournalRow>,
    expanded: Boolean,
    onToggle: () -> Unit,
    onRow: (HistoryJournalRow) -> Unit,
) {
    JournalCard {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onToggle)
                .defaultMinSize(minHeight = 56.dp)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(journalDayLabel(day), Modifier.weight(1f), color = journalText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(journalCount(rows.size), color = journalMuted, fontSize = 12.sp)
            Icon(
                if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                contentDescription = if (expanded) "Réduire" else "Afficher",
                modifier = Modifier.size(18.dp),
                tint = journalMuted
            )
        }
        if (expanded) {
            rows.forEach { row ->
                HorizontalDivider(color = journalBorder)
                JournalActivityRow(row) { onRow(row) }
            }
        }
    }
}

/** The detail sheet's content: the row's title, span and status, then each of its steps oldest first. */
private fun LazyListScope.journalDetailItems(row: HistoryJournalRow) {
    // Steps spread over several days carry their date as well as their time.
    val showDay = row.entries.map { journalDay(it.createdAt) }.distinct().size > 1
    item {
        Column(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(journalTitle(row), color = journalText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(journalSummary(row), color = journalMuted, fontSize = 14.sp)
            journalBadge(row)?.let { (label, color) ->
                Text(label, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    item {
        Text("Étapes", color = journalText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 6.dp))
    }
    items(row.entries) { entry ->
        HorizontalDivider(color = journalBorder)
        JournalStep(entry, showDay)
    }
}

private fun journalCount(count: Int): String = if (count == 1) "1 activité" else "$count activités"

private fun journalDayLabel(day: LocalDate?): String {
    val today = LocalDate.now(JournalZone)
    return when (day) {
        null -> "Date inconnue"
        today -> "Aujourd’hui"
        today.minusDays(1) -> "Hier"
        else -> day.format(JournalDate)
    }
}

@Composable
private fun JournalCard(content: @Composable ColumnScope.() -> Unit) {
    // Shared card frame: full width, rounded, journal surface colour with a one-pixel border, and
    // the caller's column content inside.
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = journalSurface),
        border = BorderStroke(1.dp, journalBorder),
        content = content
    )
}

@Composable
private fun JournalActivityRow(row: HistoryJournalRow, onClick: () -> Unit) {
    // A null badge hides the status pill completely, so the row then shows only the title and
    // summary.
    val status = journalBadge(row)
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .defaultMinSize(minHeight = 75.dp)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp)
    ) {
        JournalIcon(
            when (row.kind) {
                HistorySessionKind.ESCORT -> Icons.Default.DirectionsWalk
                HistorySessionKind.VIGILANCE -> Icons.Default.Shield
                else -> Icons.Default.Notifications
            }
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(journalTitle(row), color = journalText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(journalSummary(row), color = journalMuted, fontSize = 13.sp)
            // The pill uses the badge colour for its text and the same colour at 13% alpha for its
            // background.
            status?.let { (label, color) ->
                Text(
                    label,
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(color.copy(alpha = 0.13f))
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = journalMuted)
    }
}

@Composable
internal fun JournalIcon(icon: ImageVector) {
    Box(
        Modifier
            .size(39.dp)
            .clip(CircleShape)
            .background(appearanceColor(Color(0xFF1B2332), LightSubtle)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, null, Modifier.size(21.dp), tint = journalMuted)
    }
}

@Composable
internal fun JournalStep(entry: AppHistoryEntry, showDay: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(entry.title, color = journalText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (entry.detail.isNotBlank()) Text(entry.detail, color = journalMuted, fontSize = 13.sp)
        }
        Text(
            text = if (showDay) journalTimestamp(entry.createdAt) else journalTime(entry.createdAt),
            color = journalMuted,
            fontSize = 12.sp
        )
    }
}


/**
 * The checks run in order: rows without a session keep their latest entry's title, and an SOS row
 * becomes a help request as soon as any of its entries has type HELP.
 */
private fun journalTitle(row: HistoryJournalRow): String =
    when {
        row.session == null -> row.latest.title
        row.kind == HistorySessionKind.ESCORT -> row.destination?.let { "Escorte vers $it" } ?: "Escorte"
        row.kind == HistorySessionKind.SOS && row.entries.any { it.type == "HELP" } -> "Demande d’aide"
        row.kind == HistorySessionKind.SOS -> "SOS"
        row.kind == HistorySessionKind.VIGILANCE -> "Vigilance"
        else -> row.latest.title
    }

private fun journalSummary(row: HistoryJournalRow): String {
    val begin = row.startedAt
    val end = row.endedAt
    // A span is shown only with a positive start and an end no earlier than the start. For
    // example, a start late one evening and an end 125 minutes later past midnight gives "2 h 05",
    // and because the days differ, both ends show their date.
    if (begin != null && end != null && begin > 0 && end >= begin) {
        // Integer division truncates, so a 59-second session gives 0 minutes and is shown as under
        // a minute.
        val minutes = (end - begin) / 60_000
        val duration = when {
            minutes == 0L -> "moins d’une minute"
            minutes < 60 -> "$minutes min"
            else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
        }
        val sameDay = journalDay(begin) == journalDay(end)
        val start = if (sameDay) journalTime(begin) else journalTimestamp(begin)
        val finish = if (sameDay) journalTime(end) else journalTimestamp(end)
        return "$start → $finish · $duration"
    }
    // Without a full span, the summary falls back to the start time or the latest entry's time. A
    // non-positive value prints a dash, and sessionless rows also append the latest entry's
    // detail.
    val time = journalTime(begin ?: row.latest.createdAt)
    return if (row.session == null && row.latest.detail.isNotBlank()) "$time · ${row.latest.detail}" else time
}

@Composable
private fun journalBadge(row: HistoryJournalRow): Pair<String, Color>? {
    if (row.session == null) {
        return if (row.latest.type == "ERROR") "Échec" to journalRed else null
    }
    return when (row.outcome?.session?.stage) {
        HistorySessionStage.FINISHED -> when (row.kind) {
            HistorySessionKind.ESCORT -> "Arrivée confirmée" to journalGreen
            HistorySessionKind.VIGILANCE -> "Terminée" to journalGreen
            else -> if (row.outcome?.type == "SAFE") "Sécurité confirmée" to journalGreen else "Clôturée" to journalGreen
        }
        HistorySessionStage.CANCELLED -> "Annulée" to journalMuted
        HistorySessionStage.LOCAL_ARRIVAL -> "Synchronisation en attente" to journalAmber
        else -> when {
            row.kind != HistorySessionKind.SOS && row.startedAt != null -> "Départ enregistré" to journalMuted
            row.entries.any { it.session?.stage == HistorySessionStage.SENT } -> "Transmis" to journalAmber
            row.startedAt != null -> "Demande lancée" to journalMuted
            else -> null
        }
    }
}

/**
 * Zero or negative timestamps count as missing and give a null day, which feeds the undated group
 * and the fallback texts.
 */
private fun journalDay(value: Long): LocalDate? =
    value.takeIf { it > 0 }?.let { Instant.ofEpochMilli(it).atZone(JournalZone).toLocalDate() }

private fun journalTime(value: Long): String =
    if (value <= 0) "—" else Instant.ofEpochMilli(value).atZone(JournalZone).format(JournalTime)

/**
 * Formats the day, the abbreviated French month and the year, then " · " and the time. A missing
 * timestamp gives the unknown-date text instead.
 */
private fun journalTimestamp(value: Long): String =
    journalDay(value)?.let { "${it.format(JournalDate)} · ${journalTime(value)}" } ?: "Date inconnue"

private fun exportJournal(context: Context, entries: List<AppHistoryEntry>) {
    // Starts with a fixed header line, then lists entries newest first, one per line. Blank parts
    // are dropped before joining, so empty details add no trailing separator.
    val text = buildString {
        appendLine("Historique SafeReturn")
        entries.sortedByDescending { it.createdAt }.forEach { entry ->
            appendLine(listOf(journalTimestamp(entry.createdAt), entry.title, entry.detail).filter { it.isNotBlank() }.joinToString(" · "))
        }
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Historique SafeReturn")
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser lets the user pick which app receives the plain-text export instead of sending
    // it to a default handler.
    context.startActivity(Intent.createChooser(intent, "Exporter l’historique"))
}
