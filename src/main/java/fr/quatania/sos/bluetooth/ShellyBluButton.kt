package fr.quatania.sos.bluetooth

/** Press pattern decoded from a Shelly BLU button advertisement. */
enum class ShellyButtonPress {
    SINGLE_PRESS,
    DOUBLE_PRESS,
    TRIPLE_PRESS,
    LONG_PRESS,
}

/**
 * What the app does for one press pattern. The names are stored in the device store, so an
 * entry keeps its name once released.
 */
enum class BluButtonAction {
    NONE,
    SOS,
    VIGILANCE_30,
    ESCORT,
}

/** Action configured for one press; favoriteId names the escort favorite used by ESCORT. */
data class BluButtonActionConfig(
    val action: BluButtonAction,
    val favoriteId: String? = null,
)

/**
 * Only double and long presses trigger something by default. Every other press maps to NONE.
 */
fun defaultBluButtonActionConfig(press: ShellyButtonPress): BluButtonActionConfig {
    return when (press) {
        ShellyButtonPress.DOUBLE_PRESS -> BluButtonActionConfig(BluButtonAction.ESCORT)
        ShellyButtonPress.LONG_PRESS -> BluButtonActionConfig(BluButtonAction.SOS)
        else -> BluButtonActionConfig(BluButtonAction.NONE)
    }
}
