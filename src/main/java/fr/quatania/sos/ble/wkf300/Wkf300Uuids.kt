package fr.quatania.sos.ble.wkf300

import java.util.UUID

object Wkf300Uuids {
    /** Eddystone's 16-bit service UUID 0xFEAA in the Bluetooth base UUID. */
    val EDDYSTONE_SERVICE_UUID: UUID = UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb")
}
