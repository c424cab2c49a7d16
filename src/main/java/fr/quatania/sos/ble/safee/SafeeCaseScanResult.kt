package fr.quatania.sos.ble.safee

/**
 * One advertisement accepted by SafeeCaseScanner. serviceUuidMatched is true when the advertisement
 * listed the FF00 service; otherwise it was accepted by its name.
 */
data class SafeeCaseScanResult(
    val deviceName: String,
    val deviceAddress: String,
    val rssi: Int,
    val serviceUuidMatched: Boolean,
    val bondState: Int,
    val detectedAt: Long
)
