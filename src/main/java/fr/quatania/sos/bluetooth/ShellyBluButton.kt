package fr.quatania.sos.bluetooth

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
