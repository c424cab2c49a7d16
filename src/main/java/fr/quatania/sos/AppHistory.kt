/*
 * Keeps a capped, newest-first log of app events as a JSON array string in the store's
 * appHistoryJson field. readAppHistory parses that string leniently, while appendAppHistory reads
 * the list, prepends one entry, re-sorts it, trims it to the cap and writes the whole array back.
 * Both functions use the same JSON keys, so whatever one writes the other reads.
 */
package fr.quatania.sos

import fr.quatania.sos.storage.SecureDeviceStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cap applies on every append: with 100 entries stored, adding one gives 101 and the oldest by
 * createdAt is dropped.
 */
private const val MAX_HISTORY_ENTRIES = 100

fun readAppHistory(store: SecureDeviceStore): List<AppHistoryEntry> {
    // Stored text that is missing or cannot be parsed yields an empty history instead of an
    // exception.
    val array = runCatching { JSONArray(store.appHistoryJson) }.getOrDefault(JSONArray())
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            add(
                AppHistoryEntry(
                    id = item.optString("id"),
                    type = item.optString("type", "INFO"),
                    title = item.optString("title", "Action"),
                    detail = item.optString("detail"),
                    createdAt = item.optLong("created_at"),
                    session = item.optJSONObject("session")?.let { session ->
                        val id = session.optString("id")
                        val kind = HistorySessionKind.entries.firstOrNull { it.name == session.optString("kind") }
                        val stage = HistorySessionStage.entries.firstOrNull { it.name == session.optString("stage") }
                        // A session with a blank id, or whose kind or stage matches no enum
                        // constant name, is dropped, but the entry itself is kept.
                        if (id.isBlank() || kind == null || stage == null) return@let null
                        // A missing or blank destination becomes null; the writer omits the key
                        // for null, because an org.json put with a null value removes it.
                        HistorySessionRef(
                            id = id,
                            kind = kind,
                            stage = stage,
                            destination = session.optString("destination").takeIf(String::isNotBlank),
                        )
                    },
                ),
            )
        }
    }.sortedByDescending { item -> item.createdAt }
}

/**
 * On a top-level function this locks on the file's class, so concurrent appends cannot interleave
 * their read and write and lose an entry.
 */
@Synchronized
fun appendAppHistory(
    store: SecureDeviceStore,
    type: String,
    title: String,
    detail: String = "",
    session: HistorySessionRef? = null,
    createdAt: Long = System.currentTimeMillis(),
) {
    val entries = readAppHistory(store).toMutableList()
    // The new entry goes in at the front, and because the later sort is stable it stays ahead of
    // older entries with the same createdAt.
    entries.add(
        0,
        AppHistoryEntry(
            id = UUID.randomUUID().toString(),
            type = type,
            title = title,
            detail = detail,
            createdAt = createdAt,
            session = session,
        ),
    )
    val array = JSONArray()
    entries.sortedByDescending { item -> item.createdAt }
        .take(MAX_HISTORY_ENTRIES)
        .forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("type", item.type)
                    .put("title", item.title)
                    .put("detail", item.detail)
                    .put("created_at", item.createdAt)
                    .also { serialized ->
                        item.session?.let { session ->
                            serialized.put(
                                "session",
                                JSONObject()
                                    .put("id", session.id)
                                    .put("kind", session.kind.name)
                                    .put("stage", session.stage.name)
                                    .put("destination", session.destination),
                            )
                        }
                    },
            )
        }
    store.appHistoryJson = array.toString()
}
