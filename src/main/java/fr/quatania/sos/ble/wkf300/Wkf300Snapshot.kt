package fr.quatania.sos.ble.wkf300

/**
 * What the WKF300 settings screen shows, read from [Wkf300Repository.snapshot]. The defaults are
 * the screen's state before the repository is first read.
 */
data class Wkf300Snapshot(
    val enabled: Boolean = false,
    val ajaxPanicEnabled: Boolean = false,
    val profiles: List<Wkf300DeviceProfile> = emptyList(),
    val connectionState: Wkf300ConnectionState = Wkf300ConnectionState.DISABLED
)
