/*
 * Orders Safee case scan results by descending RSSI.
 */
package fr.quatania.sos

import fr.quatania.sos.ble.safee.SafeeCaseScanResult

// Strongest signal first.
internal class SafeeCaseRssiComparator : Comparator<SafeeCaseScanResult> {
    /**
     * Reversed operands: rssi -45 compares before -80.
     */
    override fun compare(left: SafeeCaseScanResult, right: SafeeCaseScanResult): Int =
        right.rssi.compareTo(left.rssi)
}
