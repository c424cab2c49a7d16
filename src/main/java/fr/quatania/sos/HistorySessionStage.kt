package fr.quatania.sos

/**
 * Where a session stood when a history entry was written; its name is stored with the entry.
 * FINISHED, LOCAL_ARRIVAL and CANCELLED end a session in the journal.
 */
enum class HistorySessionStage {
    STARTED,
    SENT,
    UPDATE,
    LOCAL_ARRIVAL,
    FINISHED,
    CANCELLED,
}
