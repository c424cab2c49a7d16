/*
 * Builds history journal rows, newest first. Entries with a session are grouped by session kind
 * and id, and each group is sorted oldest first. Entries without a session each get their own row,
 * with a kind inferred from their type and title. All rows are then sorted by the createdAt of
 * their latest entry.
 */
package fr.quatania.sos

import java.util.Locale

fun historyJournalRows(entries: List<AppHistoryEntry>): List<HistoryJournalRow> {
    val grouped = entries
        .filter { it.session != null }
        .groupBy {
            val session = requireNotNull(it.session)
            // The filter above guarantees a session here. Keying on both kind and id keeps equal
            // ids of different kinds in separate rows.
            session.kind to session.id
        }
        .map { (key, sessionEntries) ->
            HistoryJournalRow(
                key.first,
                sessionEntries.sortedBy { it.createdAt }
            )
        }
    val standalone = entries
        .filter { it.session == null }
        .map { entry ->
            HistoryJournalRow(legacyHistoryKind(entry), listOf(entry))
        }
    return (grouped + standalone).sortedByDescending { it.latest.createdAt }
}

/**
 * Infers a kind for entries without a session, returning null when no rule matches. Rules run in
 * order, so an ERROR entry titled with both "sos" and "vigilance" becomes SOS.
 */
private fun legacyHistoryKind(entry: AppHistoryEntry): HistorySessionKind? {
    val type = entry.type.uppercase(Locale.ROOT)
    // Lowercasing with the French locale lets accented titles match the accented prefixes below.
    val title = entry.title.lowercase(Locale.FRANCE)
    return when {
        type == "SOS" || type == "HELP" -> HistorySessionKind.SOS
        // SAFE entries whose title starts with "securite" or "sécurité" count as SOS. Other SAFE
        // entries fall through to the escort rule.
        type == "SAFE" && (
            title.startsWith("securite") ||
                title.startsWith("sécurité")
            ) -> HistorySessionKind.SOS
        type == "ERROR" && title.contains("sos") -> HistorySessionKind.SOS
        type == "ERROR" && title.contains("vigilance") -> HistorySessionKind.VIGILANCE
        type == "ERROR" && listOf(
            "escorte",
            "retour securise",
            "retour sécurisé"
        ).any(title::contains) -> HistorySessionKind.ESCORT
        // For example, ESCORT_COMPLETED_OK titled "Vigilance terminée" gives VIGILANCE, while
        // "Escorte terminée" gives ESCORT.
        type in setOf("ESCORT", "SAFE", "ESCORT_COMPLETED_OK", "ESCORT_COMPLETED_LOCAL") -> {
            if (title.contains("vigilance")) HistorySessionKind.VIGILANCE else HistorySessionKind.ESCORT
        }
        else -> null
    }
}
