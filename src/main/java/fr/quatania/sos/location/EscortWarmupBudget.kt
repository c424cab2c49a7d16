package fr.quatania.sos.location

/**
 * Limits extra GPS warmups to at most one every 60 seconds.
 */
class EscortWarmupBudget {
    private var lastStartedAt: Long? = null

    @Synchronized
    fun tryStart(nowMillis: Long): Boolean {
        val previous = lastStartedAt
        // The first call always succeeds. A refused call leaves the window start unchanged.
        if (previous != null && nowMillis - previous < 60_000L) return false
        lastStartedAt = nowMillis
        return true
    }
}
