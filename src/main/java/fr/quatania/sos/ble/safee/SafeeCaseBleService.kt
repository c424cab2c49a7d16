/*
 * Drives one BLE connection to the associated Safee Case. It reads the stored device address,
 * builds a SafeeCaseGattClient and relays that client's callbacks to the caller's Listener,
 * recording connection state in the repository as it goes. Calling startMonitoring again replaces
 * the previous client, and stop disconnects the client and forgets it. Without a stored address
 * nothing connects and the state becomes NOT_ASSOCIATED.
 */
package fr.quatania.sos.ble.safee

import android.content.Context

class SafeeCaseBleService(
    private val context: Context,
    private val repository: SafeeCaseRepository,
    private val listener: Listener
) {
    /**
     * Null until startMonitoring runs, and null again after stop.
     */
    private var gattClient: SafeeCaseGattClient? = null

    fun startMonitoring() {
        val address = repository.deviceAddress
        if (address.isNullOrBlank()) {
            repository.connectionState = SafeeCaseConnectionState.NOT_ASSOCIATED
            listener.onError("Aucun Safee Case associe")
            return
        }
        repository.markConnecting()
        // Disconnects any earlier client before it is replaced and its reference is lost.
        gattClient?.disconnect()
        gattClient = SafeeCaseGattClient(
            context,
            address,
            object : SafeeCaseGattClient.Listener {
                override fun onConnected(deviceName: String?, address: String, bondState: Int) {
                    repository.markConnected(deviceName, address, bondState)
                    listener.onConnected()
                }

                override fun onServiceReady() {
                    listener.onReady()
                }

                override fun onParsedValue(value: SafeeCaseParsedValue) {
                    // Each parsed value refreshes lastSeenAt, in epoch milliseconds, before the
                    // caller receives it.
                    repository.lastSeenAt = System.currentTimeMillis()
                    listener.onValue(value)
                }

                override fun onDisconnected(status: Int) {
                    repository.markUnavailable()
                    listener.onDisconnected(status)
                }

                override fun onError(message: String) {
                    repository.connectionState = SafeeCaseConnectionState.ERROR
                    listener.onError(message)
                }
            }
        )
        gattClient?.connect()
    }

    fun stop() {
        gattClient?.disconnect()
        gattClient = null
    }

    interface Listener {
        fun onConnected()
        fun onReady()
        fun onValue(value: SafeeCaseParsedValue)
        fun onDisconnected(status: Int)
        fun onError(message: String)
    }
}
