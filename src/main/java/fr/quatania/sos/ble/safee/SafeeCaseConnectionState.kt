package fr.quatania.sos.ble.safee

/**
 * Stored by name in SafeeCaseRepository, so renaming a constant resets the stored state to the
 * derived one.
 */
enum class SafeeCaseConnectionState {
    DISABLED,
    NOT_ASSOCIATED,
    SCANNING,
    DETECTED,
    CONNECTING,
    CONNECTED,
    UNAVAILABLE,
    ERROR,
}
