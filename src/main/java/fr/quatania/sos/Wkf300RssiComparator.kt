/*
 * Orders WKF300 scan results by descending RSSI.
 */
package fr.quatania.sos

import fr.quatania.sos.ble.wkf300.Wkf300ScanResult

// Strongest signal first.
internal class Wkf300RssiComparator : Comparator<Wkf300ScanResult> {
    /**
     * Reversed operands put the greater value first: -50 before -90.
     */
    override fun compare(left: Wkf300ScanResult, right: Wkf300ScanResult): Int =
        right.rssi.compareTo(left.rssi)
}
