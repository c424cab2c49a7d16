package fr.quatania.sos.ajaxbridge

/** One panic attempt kept in the bridge's history (epoch milliseconds in [at]). */
data class AjaxTestHistoryItem(
    val at: Long,
    val source: String,
    val spaceId: String,
    val spaceName: String,
    val withLocation: Boolean,
    val status: AjaxPanicStatus,
    val detail: String
)
