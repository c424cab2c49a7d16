package fr.quatania.sos.network

/**
 * The centre's answer to a position update: the event and its status (callers stop live tracking
 * on ADMIN_PURGED or CENTER_CLOSED_PENDING_SAFETY).
 */
data class GpsUpdateResult(
    val eventId: String? = null,
    val status: String = "ok",
    val liveEnabled: Boolean = false,
)
