/*
 * Keeps the state of one paired case in a private SharedPreferences store, and each property reads
 * or writes its own key on every access. The lifecycle methods (detect, associate, connecting,
 * connected, unavailable, forget) update several of these keys in turn, and snapshot gathers them
 * into one value. Connection state is worked out from enabled and deviceAddress when the stored
 * value is missing or unreadable, and snapshot always works it out that way when the case is
 * disabled or has no address. Each setter runs its own edit; only forget groups its changes into a
 * single edit.
 */
package fr.quatania.sos.ble.safee

import android.content.Context
import androidx.core.content.edit

class SafeeCaseRepository(context: Context) {
    /**
     * Uses the application context, so the repository holds no reference to the possibly
     * shorter-lived context it was given.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "safee_case_store",
        Context.MODE_PRIVATE
    )

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) = preferences.edit { putBoolean(KEY_ENABLED, value) }

    /**
     * Defaults to true when never written, while enabled defaults to false.
     */
    var supervisionEnabled: Boolean
        get() = preferences.getBoolean(KEY_SUPERVISION_ENABLED, true)
        set(value) = preferences.edit { putBoolean(KEY_SUPERVISION_ENABLED, value) }

    var deviceName: String?
        get() = preferences.getString(KEY_DEVICE_NAME, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_NAME, value) }

    var deviceAddress: String?
        get() = preferences.getString(KEY_DEVICE_ADDRESS, null)
        set(value) = preferences.edit { putString(KEY_DEVICE_ADDRESS, value) }

    var lastSeenAt: Long
        get() = preferences.getLong(KEY_LAST_SEEN_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_LAST_SEEN_AT, value) }

    /**
     * Reads 0 until a bond state has been stored.
     */
    var bondState: Int
        get() = preferences.getInt(KEY_BOND_STATE, 0)
        set(value) = preferences.edit { putInt(KEY_BOND_STATE, value) }

    /**
     * Whether the key exists tells an unknown level apart from a stored 0; setting null removes
     * the key, so the getter returns null again.
     */
    var batteryPercent: Int?
        get() = if (preferences.contains(KEY_BATTERY_PERCENT)) {
            preferences.getInt(KEY_BATTERY_PERCENT, 0)
        } else {
            null
        }
        set(value) = preferences.edit {
            if (value == null) {
                remove(KEY_BATTERY_PERCENT)
            } else {
                putInt(KEY_BATTERY_PERCENT, value)
            }
        }

    var firmwareVersion: String?
        get() = preferences.getString(KEY_FIRMWARE_VERSION, null)
        set(value) = preferences.edit { putString(KEY_FIRMWARE_VERSION, value) }

    var alarmState: String?
        get() = preferences.getString(KEY_ALARM_STATE, null)
        set(value) = preferences.edit { putString(KEY_ALARM_STATE, value) }

    var silentState: String?
        get() = preferences.getString(KEY_SILENT_STATE, null)
        set(value) = preferences.edit { putString(KEY_SILENT_STATE, value) }

    var connectionState: SafeeCaseConnectionState
        get() {
            // Fallback when nothing is stored, in priority order: disabled first, then no address,
            // otherwise UNAVAILABLE. For example, enabled with a blank address gives
            // NOT_ASSOCIATED.
            val stored = preferences.getString(KEY_CONNECTION_STATE, null)
                ?: return when {
                    !enabled -> SafeeCaseConnectionState.DISABLED
                    deviceAddress.isNullOrBlank() -> SafeeCaseConnectionState.NOT_ASSOCIATED
                    else -> SafeeCaseConnectionState.UNAVAILABLE
                }
            // A stored name that matches no enum constant makes valueOf throw; runCatching turns
            // that into the same fallback as a missing value.
            return runCatching { SafeeCaseConnectionState.valueOf(stored) }.getOrDefault(
                when {
                    !enabled -> SafeeCaseConnectionState.DISABLED
                    deviceAddress.isNullOrBlank() -> SafeeCaseConnectionState.NOT_ASSOCIATED
                    else -> SafeeCaseConnectionState.UNAVAILABLE
                }
            )
        }
        set(value) = preferences.edit { putString(KEY_CONNECTION_STATE, value.name) }

    var lastLongAbsenceNotifiedAt: Long
        get() = preferences.getLong(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT, 0L)
        set(value) = preferences.edit { putLong(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT, value) }

    fun snapshot(): SafeeCaseSnapshot =
        SafeeCaseSnapshot(
            enabled = enabled,
            supervisionEnabled = supervisionEnabled,
            deviceName = deviceName,
            deviceAddress = deviceAddress,
            lastSeenAt = lastSeenAt,
            bondState = bondState,
            batteryPercent = batteryPercent,
            firmwareVersion = firmwareVersion,
            alarmState = alarmState,
            silentState = silentState,
            connectionState = when {
                // Overrides the stored state. If CONNECTED was stored and enabled is later set to
                // false, snapshot reports DISABLED while the connectionState getter still returns
                // CONNECTED.
                !enabled -> SafeeCaseConnectionState.DISABLED
                deviceAddress.isNullOrBlank() -> SafeeCaseConnectionState.NOT_ASSOCIATED
                else -> connectionState
            }
        )

    /**
     * Unlike associate, this leaves enabled unchanged, so a detected case can still read as
     * DISABLED.
     */
    fun markDetected(result: SafeeCaseScanResult) {
        deviceName = result.deviceName
        deviceAddress = result.deviceAddress
        lastSeenAt = result.detectedAt
        bondState = result.bondState
        connectionState = SafeeCaseConnectionState.DETECTED
    }

    fun associate(result: SafeeCaseScanResult) {
        enabled = true
        deviceName = result.deviceName
        deviceAddress = result.deviceAddress
        lastSeenAt = result.detectedAt
        bondState = result.bondState
        connectionState = SafeeCaseConnectionState.DETECTED
    }

    /**
     * Does nothing when the case is disabled or has no address, so the derived DISABLED or
     * NOT_ASSOCIATED state is not overwritten.
     */
    fun markConnecting() {
        if (enabled && !deviceAddress.isNullOrBlank()) {
            connectionState = SafeeCaseConnectionState.CONNECTING
        }
    }

    fun markConnected(name: String?, address: String, bondState: Int) {
        // A blank or null name keeps the stored name, and "Safee Case" is used only when no name
        // was ever stored.
        deviceName = name?.takeIf { it.isNotBlank() } ?: deviceName ?: "Safee Case"
        deviceAddress = address
        this.bondState = bondState
        // Uses the current wall-clock time instead of a scan timestamp.
        lastSeenAt = System.currentTimeMillis()
        connectionState = SafeeCaseConnectionState.CONNECTED
    }

    fun markUnavailable() {
        if (enabled && !deviceAddress.isNullOrBlank()) {
            connectionState = SafeeCaseConnectionState.UNAVAILABLE
        }
    }

    /**
     * Leaves enabled and supervisionEnabled untouched. It stores NOT_ASSOCIATED explicitly, so the
     * getter returns that value instead of deriving one, even while the case is disabled.
     */
    fun forget() {
        preferences.edit {
            remove(KEY_DEVICE_NAME)
            remove(KEY_DEVICE_ADDRESS)
            remove(KEY_LAST_SEEN_AT)
            remove(KEY_BOND_STATE)
            remove(KEY_BATTERY_PERCENT)
            remove(KEY_FIRMWARE_VERSION)
            remove(KEY_ALARM_STATE)
            remove(KEY_SILENT_STATE)
            remove(KEY_LAST_LONG_ABSENCE_NOTIFIED_AT)
            putString(KEY_CONNECTION_STATE, SafeeCaseConnectionState.NOT_ASSOCIATED.name)
        }
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_SUPERVISION_ENABLED = "supervision_enabled"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_DEVICE_ADDRESS = "device_address"
        const val KEY_LAST_SEEN_AT = "last_seen_at"
        const val KEY_BOND_STATE = "bond_state"
        const val KEY_BATTERY_PERCENT = "battery_percent"
        const val KEY_FIRMWARE_VERSION = "firmware_version"
        const val KEY_ALARM_STATE = "alarm_state"
        const val KEY_SILENT_STATE = "silent_state"
        const val KEY_CONNECTION_STATE = "connection_state"
        const val KEY_LAST_LONG_ABSENCE_NOTIFIED_AT = "last_long_absence_notified_at"
    }
}
