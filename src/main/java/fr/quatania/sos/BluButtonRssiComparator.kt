/*
 * Orders Shelly BLU advertisements by descending RSSI.
 */
package fr.quatania.sos

import fr.quatania.sos.bluetooth.ShellyBluAdvertisement

// Strongest signal first.
internal class BluButtonRssiComparator : Comparator<ShellyBluAdvertisement> {
    /**
     * Swapping the operands reverses the natural order, so -40 sorts before -70.
     */
    override fun compare(left: ShellyBluAdvertisement, right: ShellyBluAdvertisement): Int =
        right.rssi.compareTo(left.rssi)
}
