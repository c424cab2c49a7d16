package fr.quatania.sos

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * Holds the latest check-in state, ordered by the later of its requested and responded timestamps.
 */
internal class EscortCheckInState {
    private var required: Boolean = false
    private var revision: Instant? = null

    fun update(required: Boolean, requestedAt: String?, respondedAt: String?): Boolean {
        // Example: requested 10:00 and responded 10:05 give a revision of 10:05.
        val incoming = listOfNotNull(parse(requestedAt), parse(respondedAt)).maxOrNull()
        val current = revision
        if (current != null) {
            // Updates without a timestamp or older than the applied revision keep the current state,
            // and a closed check is not reopened by an update with the same timestamp.
            if (incoming == null || incoming < current) return this.required
            if (incoming == current && !this.required && required) return false
        }
        // Before any revision exists, even an update without a timestamp is applied; the revision
        // then stays null.
        revision = incoming
        this.required = required
        return required
    }

    private fun parse(raw: String?): Instant? {
        if (raw.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(raw).toInstant() }
            .getOrElse { runCatching { LocalDateTime.parse(raw).toInstant(ZoneOffset.UTC) }.getOrNull() }
    }
}
