package fr.quatania.sos.ble.safee

/**
 * Outcome of SafeeCaseSosAdapter. Requested means the SOS intent was handed to the foreground
 * service, not that the alarm ran.
 */
sealed class SafeeCaseSosResult {
    object Requested : SafeeCaseSosResult()
}
