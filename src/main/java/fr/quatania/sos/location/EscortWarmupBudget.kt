package fr.quatania.sos.location

/**
 * Begrenzt zusätzliche GPS-Wiederanläufe auf höchstens einen je 60 Sekunden.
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
