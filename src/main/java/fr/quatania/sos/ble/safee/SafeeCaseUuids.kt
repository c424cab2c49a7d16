package fr.quatania.sos.ble.safee

import java.util.UUID

/**
 * GATT identifiers of the Safee Case, named by role. The case uses 16-bit UUIDs (0xFFxx) in the
 * Bluetooth base UUID; the client configuration descriptor is the standard 0x2902.
 */
object SafeeCaseUuids {
    val SERVICE_FF00: UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb")
    val FF01_ALARM_EVENT: UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb")
    val FF03_BATTERY: UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb")
    val FF04_ALARM_STATE: UUID = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb")
    val FF05_SILENT_STATE: UUID = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb")
    val FF06_FIRMWARE: UUID = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb")
    val FF0F_OPTIONAL_NOTIFY: UUID = UUID.fromString("0000ff0f-0000-1000-8000-00805f9b34fb")
    val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
