/*
 * Summarises a group of history entries as one journal row, deriving its session, destination and
 * start and end times from list order.
 */
package fr.quatania.sos

data class HistoryJournalRow(
    val kind: HistorySessionKind?,
    val entries: List<AppHistoryEntry>,
) {
    /**
     * Entries must be non-empty: last() throws otherwise.
     */
    val latest: AppHistoryEntry = entries.last()
    val session: HistorySessionRef? = latest.session
    val destination: String? = entries.firstNotNullOfOrNull { entry ->
        entry.session?.destination?.takeIf { it.isNotBlank() }
    }
    val startedAt: Long? = entries.firstOrNull {
        it.session?.stage == HistorySessionStage.STARTED || it.session?.stage == HistorySessionStage.SENT
    }?.createdAt
    val outcome: AppHistoryEntry? = entries.lastOrNull {
        it.session?.stage in setOf(
            HistorySessionStage.FINISHED,
            HistorySessionStage.LOCAL_ARRIVAL,
            HistorySessionStage.CANCELLED,
        )
    }

    // A local arrival, when present, marks the end; otherwise the terminal entry does.
    val endedAt: Long? = outcome?.run {
        val localArrival = entries.firstOrNull { it.session?.stage == HistorySessionStage.LOCAL_ARRIVAL }
        // Uses the first local arrival even if a later finish is the outcome: LOCAL_ARRIVAL at 20
        // then FINISHED at 30 gives 20.
        localArrival?.createdAt ?: createdAt
    }
}
