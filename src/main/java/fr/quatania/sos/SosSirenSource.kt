package fr.quatania.sos

/**
 * What asked for the deterrence siren. Each source has its own switch in the device store
 * (siren_<NAME>), and the running siren is stored as "<NAME>:<eventId>".
 */
enum class SosSirenSource {
    SCREEN,
    BLUETOOTH,
    SAFE_CHECK,
    ESCORT_TIMEOUT,
}
