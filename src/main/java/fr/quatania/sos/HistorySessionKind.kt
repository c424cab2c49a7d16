package fr.quatania.sos

/** The kind of session a history entry belongs to; its name is stored with the entry. */
enum class HistorySessionKind {
    SOS,
    ESCORT,
    VIGILANCE,
}
