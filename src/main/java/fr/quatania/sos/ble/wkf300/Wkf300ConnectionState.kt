package fr.quatania.sos.ble.wkf300

enum class Wkf300ConnectionState {
    DISABLED,
    NOT_ASSOCIATED,
    SCANNING,
    DETECTED,
    MISSING,
    CRITICAL_MISSING
}
