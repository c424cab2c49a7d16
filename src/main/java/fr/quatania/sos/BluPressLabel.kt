package fr.quatania.sos

import fr.quatania.sos.bluetooth.ShellyButtonPress

/** The French label of a Shelly BLU press type, as the settings and snackbars show it. */
internal fun bluPressLabel(press: ShellyButtonPress): String = when (press) {
    ShellyButtonPress.SINGLE_PRESS -> "Appui simple"
    ShellyButtonPress.DOUBLE_PRESS -> "Double appui"
    ShellyButtonPress.TRIPLE_PRESS -> "Triple appui"
    ShellyButtonPress.LONG_PRESS -> "Appui long"
}
