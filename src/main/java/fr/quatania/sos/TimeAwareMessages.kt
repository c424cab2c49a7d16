/*
 * Builds the end-of-escort message, adding a greeting picked from the local hour in zoneId.
 */
package fr.quatania.sos

import java.time.Instant
import java.time.ZoneId

fun escortCompletionMessage(
    completedAt: Instant = Instant.now(),
    zoneId: ZoneId = ZoneId.systemDefault(),
    destinationType: String? = null
): String {
    // Hours 23 and 0 to 4 fall to the else branch, so 23:30 gives "Bonne nuit.".
    val greeting = when (completedAt.atZone(zoneId).hour) {
        in 5..11 -> "Bonne journée."
        in 12..17 -> "Bonne fin de journée."
        in 18..22 -> "Bonne soirée."
        else -> "Bonne nuit."
    }
    // A null destinationType compares false here and gets the arrival text.
    return if (destinationType.equals("VIGILANCE", ignoreCase = true)) {
        "Votre session Vigilance est terminee. Vous etes en securite. $greeting"
    } else {
        "Vous êtes arrivé à destination sans problème. $greeting"
    }
}
