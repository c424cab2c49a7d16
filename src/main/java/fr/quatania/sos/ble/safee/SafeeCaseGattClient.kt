/*
 * Connects over Bluetooth LE to the single Safee Case at the address the caller passes in, then
 * sets the case up once its services are found: it enables notifications on FF01, FF03 and FF0F
 * and reads FF03 to FF06. These GATT requests go through a queue and run one at a time, with the
 * in-flight flag and finishOperation starting the next request when the previous one completes.
 * Callback work is posted to the main looper, and values from reads and notifications are passed
 * through SafeeCaseParser to the listener. connect() must be called first, and disconnect() clears
 * the queue and releases the GATT handle.
 */
package fr.quatania.sos.ble.safee

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.collections.ArrayDeque

/**
 * Client GATT borne pour Safee Case.
 *
 * Ce client ne scanne jamais des boitiers inconnus : il se connecte uniquement a l'adresse
 * explicitement passee par l'appelant.
 */
class SafeeCaseGattClient(
    context: Context,
    private val deviceAddress: String,
    private val listener: Listener
) {
    /**
     * The client calls these from runnables posted to the main-looper handler, so they run on the
     * main thread; onConnected can be followed at once by onError when the connection status is
     * not a success.
     */
    interface Listener {
        fun onConnected(deviceName: String?, address: String, bondState: Int)
        fun onDisconnected(status: Int)
        fun onServiceReady()
        fun onParsedValue(value: SafeeCaseParsedValue)
        fun onError(message: String)
    }

    private val appContext = context.applicationContext
    private val bluetoothManager by lazy {
        appContext.getSystemService(BluetoothManager::class.java)
    }
    /**
     * Every GATT callback body is posted here, so the queue, the flag and the status handling run
     * on one thread instead of the Bluetooth callback threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Android allows only one outstanding GATT request per connection, so pending notify enables
     * and reads wait here in first-in, first-out order.
     */
    private val operationQueue = ArrayDeque<GattOperation>()
    private var gatt: BluetoothGatt? = null
    /**
     * This is true from the moment a request starts until its completion callback, and while it is
     * true drainQueue starts nothing new.
     */
    private var operationInFlight = false

    @SuppressLint("MissingPermission")
    fun connect() {
        // Below Android 12 this check always passes, because BLUETOOTH_CONNECT exists only from
        // API 31.
        if (!hasConnectPermission()) {
            listener.onError("Permission Bluetooth requise pour connecter le Safee Case")
            return
        }

        val adapter: BluetoothAdapter? = bluetoothManager.adapter
        if (adapter == null) {
            listener.onError("Bluetooth indisponible")
            return
        }

        // getRemoteDevice throws on a malformed address, and runCatching turns that into null so
        // the caller gets an error message instead of a crash.
        val device = runCatching { adapter.getRemoteDevice(deviceAddress) }.getOrNull()
        if (device == null) {
            listener.onError("Adresse Safee invalide")
            return
        }

        // With autoConnect set to false this is a direct connection attempt, and TRANSPORT_LE
        // keeps it from using classic Bluetooth on dual-mode devices.
        gatt = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        runCatching { gatt?.disconnect() }
        closeGatt()
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        // The pending requests and the flag are reset together, so a later connection never starts
        // with a stale request marked as in flight.
        operationQueue.clear()
        operationInFlight = false
        runCatching { gatt?.close() }
        gatt = null
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // The request is posted so the connection change is handled on the main looper, in the
            // same place as the queue.
            handler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // This fires even on a failed status, and bondState falls back to 0 if
                        // reading it throws.
                        listener.onConnected(
                            deviceName = gatt.device.deviceName(),
                            address = gatt.device.address,
                            bondState = runCatching { gatt.device.bondState }.getOrDefault(0)
                        )
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            runCatching { gatt.discoverServices() }
                                .onFailure { listener.onError("Decouverte Safee impossible: ${it.message}") }
                        } else {
                            listener.onError("Connexion Safee instable ($status)")
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // The handle is closed on every disconnect, so reconnecting needs a new
                        // connect() call.
                        closeGatt()
                        listener.onDisconnected(status)
                    }
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    listener.onError("Service Safee introuvable ($status)")
                    disconnect()
                    return@post
                }

                val service = gatt.getService(SafeeCaseUuids.SERVICE_FF00)
                if (service == null) {
                    listener.onError("Service FF00 absent sur ce peripherique")
                    disconnect()
                    return@post
                }

                // The queue is emptied before it is filled again, so a repeated discovery does not
                // run duplicate requests.
                operationQueue.clear()
                // Only characteristics that exist and advertise NOTIFY are queued. For example, if
                // FF0F is absent, only two notify enables are queued and nothing is reported.
                listOf(
                    SafeeCaseUuids.FF01_ALARM_EVENT,
                    SafeeCaseUuids.FF03_BATTERY,
                    SafeeCaseUuids.FF0F_OPTIONAL_NOTIFY
                )
                    .mapNotNull { service.getCharacteristic(it) }
                    .filter { (it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 }
                    .forEach { operationQueue.addLast(GattOperation.EnableNotify(it)) }

                // FF03 is in both lists, so the battery gets a notification subscription and an
                // initial read. Reads are queued after every notify enable, so they run last.
                listOf(
                    SafeeCaseUuids.FF03_BATTERY,
                    SafeeCaseUuids.FF04_ALARM_STATE,
                    SafeeCaseUuids.FF05_SILENT_STATE,
                    SafeeCaseUuids.FF06_FIRMWARE
                )
                    .mapNotNull { service.getCharacteristic(it) }
                    .filter { (it.properties and BluetoothGattCharacteristic.PROPERTY_READ) != 0 }
                    .forEach { operationQueue.addLast(GattOperation.Read(it)) }

                // The service is reported ready before any request finishes, so values arrive
                // later through onParsedValue.
                listener.onServiceReady()
                drainQueue()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Notifications are not queued requests, so they never call finishOperation.
            handleCharacteristicValue(characteristic, characteristic.value ?: ByteArray(0))
        }

        // From API 33 the value comes as a parameter, so this overload does not read the
        // characteristic's value field.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            handleCharacteristicValue(characteristic, value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, characteristic.value ?: ByteArray(0)))
                } else {
                    handleGattStatus(gatt, status)
                }
                // The queue moves on after both success and failure, so one rejected read does not
                // stall the requests behind it.
                finishOperation()
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            handler.post {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, value))
                } else {
                    handleGattStatus(gatt, status)
                }
                finishOperation()
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            handler.post {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    handleGattStatus(gatt, status)
                }
                // A failed descriptor write still frees the slot for the next request.
                finishOperation()
            }
        }
    }

    private fun handleCharacteristicValue(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        handler.post {
            listener.onParsedValue(SafeeCaseParser.parse(characteristic.uuid, value))
        }
    }

    @SuppressLint("MissingPermission")
    private fun drainQueue() {
        if (operationInFlight) return
        // If the client is already closed, nothing starts and the remaining requests stay queued
        // until closeGatt clears them.
        val localGatt = gatt ?: return
        val operation = operationQueue.removeFirstOrNull() ?: return

        operationInFlight = true
        val started = when (operation) {
            is GattOperation.EnableNotify -> enableNotify(localGatt, operation.characteristic)
            is GattOperation.Read -> localGatt.readCharacteristic(operation.characteristic)
        }
        // A request that fails to start never gets a completion callback, so it is finished here,
        // which calls drainQueue again for the next request.
        if (!started) finishOperation()
    }

    @SuppressLint("MissingPermission")
    private fun enableNotify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic): Boolean {
        // Enabling the notification only sets up local delivery; the write of the client
        // characteristic configuration descriptor below is what tells the case to send
        // notifications.
        if (!gatt.setCharacteristicNotification(characteristic, true)) return false
        val descriptor = characteristic.getDescriptor(SafeeCaseUuids.CLIENT_CHARACTERISTIC_CONFIG)
            ?: return false

        // From API 33 writeDescriptor returns an int status code that is compared with
        // GATT_SUCCESS; the older overload returns a Boolean.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothGatt.GATT_SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            gatt.writeDescriptor(descriptor)
        }
    }

    private fun finishOperation() {
        operationInFlight = false
        drainQueue()
    }

    @SuppressLint("MissingPermission")
    private fun handleGattStatus(gatt: BluetoothGatt, status: Int) {
        // An authentication or encryption error on an unbonded device starts pairing and reports
        // that Android pairing is needed. If the device is already bonded, the code falls through
        // to the generic refusal message.
        when (status) {
            BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION,
            BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> {
                val device = gatt.device
                if (device.bondState == BluetoothDevice.BOND_NONE) {
                    runCatching { device.createBond() }
                    listener.onError("Association Android requise pour le Safee Case")
                    return
                }
            }
        }
        listener.onError("Operation Safee refusee ($status)")
    }

    /**
     * Each subclass holds the characteristic that drainQueue dispatches on when the request
     * reaches the front of the queue.
     */
    private sealed class GattOperation {
        data class EnableNotify(val characteristic: BluetoothGattCharacteristic) : GattOperation()
        data class Read(val characteristic: BluetoothGattCharacteristic) : GattOperation()
    }

    @SuppressLint("MissingPermission")
    private fun BluetoothDevice.deviceName(): String? {
        // Reading the name needs BLUETOOTH_CONNECT from Android 12 on, so without it, or if the
        // read throws, this returns null.
        return if (hasConnectPermission()) runCatching { name }.getOrNull() else null
    }

    private fun hasConnectPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
    }
}
