/*
 * Returns the current time in milliseconds from CenterClock for the configured API base URL.
 */
package fr.quatania.sos

import fr.quatania.sos.network.CenterClock

internal class NowMillisAction(private val apiBaseUrl: String) : () -> Long {
    override fun invoke(): Long {
        return CenterClock.nowMillis(apiBaseUrl)
    }
}
