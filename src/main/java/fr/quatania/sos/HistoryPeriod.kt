package fr.quatania.sos

/**
 * Period shown by the history tab, counted in calendar days back from today (1 = today only);
 * null days shows every entry. The first entry is the tab's default.
 */
enum class HistoryPeriod(val label: String, val days: Int?) {
    ALL("Tout l’historique", null),
    TODAY("Aujourd’hui", 1),
    WEEK("7 derniers jours", 7),
    MONTH("30 derniers jours", 30),
}
