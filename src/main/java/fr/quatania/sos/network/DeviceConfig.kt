/*
 * Groups beacon, button and app modes with an optional mobileSia config.
 */
package fr.quatania.sos.network

import fr.quatania.sos.sia.MobileSiaConfig

data class DeviceConfig(
    val beaconEnabled: Boolean,
    val externalButtonMode: String,
    val mobileAppMode: String,
    val mobileSia: MobileSiaConfig?
)
