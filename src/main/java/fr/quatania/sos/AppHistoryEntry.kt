/*
 * Holds one history record, and its session reference defaults to null.
 */
package fr.quatania.sos

data class AppHistoryEntry(
    val id: String,
    val type: String,
    val title: String,
    val detail: String,
    val createdAt: Long,
    val session: HistorySessionRef? = null,
)
