/*
 * Persists the app's device state in one encrypted preferences file: account session and
 * activation, escort and help-flow progress, external BLE button settings and telemetry, siren and
 * sound switches, and SIA fallback bookkeeping. Most members are properties that read a key with a
 * default on every access and write it back through an asynchronous edit, so the object caches
 * nothing. Writes that must land together, such as the session save, the pending advertisement and
 * the activation clear, use one editor and a synchronous commit. Nullable numbers are modelled by
 * whether their key exists, and mode strings are normalized on both read and write.
 * clearActivation decides which keys survive a logout.
 */
package fr.quatania.sos.storage

import android.content.Context
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import fr.quatania.sos.AppNotificationSound
import fr.quatania.sos.HelpFlowState
import fr.quatania.sos.SosSirenSource
import fr.quatania.sos.bluetooth.BluButtonAction
import fr.quatania.sos.bluetooth.BluButtonActionConfig
import fr.quatania.sos.bluetooth.ShellyButtonPress
import fr.quatania.sos.bluetooth.defaultBluButtonActionConfig
import java.util.UUID

/**
 * The master key is built and the encrypted file is opened in the constructor. Every property then
 * reads through to the preferences each time it is accessed instead of holding a copy.
 */
class SecureDeviceStore(context: Context) {
    /**
     * The master key uses the AES-256-GCM scheme and is kept in the Android Keystore. It encrypts
     * both the key names and the values of the file below.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    /**
     * Key names are encrypted with AES-256-SIV, which is deterministic, so the same plain name
     * always maps to the same stored name and lookups by name keep working. Values use
     * AES-256-GCM. Every key used in this class lives in this single file.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context,
        "sos_device_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    /**
     * apiBaseUrl, deviceId and mobileToken together decide isActivated. Each setter writes
     * asynchronously on its own, while saveAccountSession writes all of them in one commit.
     */
    var apiBaseUrl: String?
        get() = preferences.getString("api_base_url", null)
        set(value) = preferences.edit { putString("api_base_url", value) }
    var deviceId: String?
        get() = preferences.getString("device_id", null)
        set(value) = preferences.edit { putString("device_id", value) }
    var mobileToken: String?
        get() = preferences.getString("mobile_token", null)
        set(value) = preferences.edit { putString("mobile_token", value) }
    /**
     * Read-only here: only saveAccountSession writes this key, and clearActivation removes it.
     */
    val accountLogoutKey: String?
        get() = preferences.getString("account_logout_key", null)
    /**
     * Writes the whole session plus an activated_at stamp in wall-clock milliseconds through one
     * editor and commit(). The keys therefore land together, and the call blocks until the file is
     * written. The returned Boolean is commit's success flag.
     */
    fun saveAccountSession(baseUrl: String, deviceId: String, token: String, logoutKey: String): Boolean = preferences.edit()
        .putString("api_base_url", baseUrl)
        .putString("device_id", deviceId)
        .putString("mobile_token", token)
        .putString("account_logout_key", logoutKey)
        .putLong("activated_at", System.currentTimeMillis())
        .commit()

    /**
     * Collects every entry whose key starts with pending_logout_ and keeps the full key, including
     * the random UUID suffix added by clearActivation, so it can be passed back to
     * removePendingLogout. Entries whose value is not a String are dropped, and an empty map comes
     * back when nothing is queued.
     */
    fun pendingLogouts(): Map<String, String> = preferences.all
        .filterKeys { it.startsWith("pending_logout_") }
        .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
        .toMap()

    /**
     * Expects the full key as returned by pendingLogouts, not only its UUID part.
     */
    fun removePendingLogout(key: String) {
        preferences.edit { remove(key) }
    }
    /**
     * Zero means no session has been saved since the last clearActivation.
     */
    var activatedAt: Long
        get() = preferences.getLong("activated_at", 0L)
        set(value) = preferences.edit { putLong("activated_at", value) }
    var activeEventId: String?
        get() = preferences.getString("active_event_id", null)
        set(value) = preferences.edit { putString("active_event_id", value) }
    var activeEscortId: String?
        get() = preferences.getString("active_escort_id", null)
        set(value) = preferences.edit { putString("active_escort_id", value) }
    var pendingSafetyConfirmationType: String?
        get() = preferences.getString("pending_safety_confirmation_type", null)
        set(value) = preferences.edit { putString("pending_safety_confirmation_type", value) }
    var escortDestinationLabel: String?
        get() = preferences.getString("escort_destination_label", null)
        set(value) = preferences.edit { putString("escort_destination_label", value) }
    var escortDestinationType: String?
        get() = preferences.getString("escort_destination_type", null)
        set(value) = preferences.edit { putString("escort_destination_type", value) }
    var escortDestinationAddress: String?
        get() = preferences.getString("escort_destination_address", null)
        set(value) = preferences.edit { putString("escort_destination_address", value) }
    /**
     * Coordinates are stored as strings so that a missing value reads back as null rather than as
     * a numeric default. A stored value that does not parse as a Double also reads as null.
     */
    var escortDestinationLat: Double?
        get() = preferences.getString("escort_destination_lat", null)?.toDoubleOrNull()
        set(value) = preferences.edit { putString("escort_destination_lat", value?.toString()) }
    var escortDestinationLng: Double?
        get() = preferences.getString("escort_destination_lng", null)?.toDoubleOrNull()
        set(value) = preferences.edit { putString("escort_destination_lng", value?.toString()) }
    var escortEstimatedArrivalAt: String?
        get() = preferences.getString("escort_estimated_arrival_at", null)
        set(value) = preferences.edit { putString("escort_estimated_arrival_at", value) }

    var escortSafetyDeadlineAt: String?
        get() = preferences.getString("escort_safety_deadline_at", null)
        set(value) = preferences.edit { putString("escort_safety_deadline_at", value) }

    /** Deadline for which the timeout warning was already sent. */
    var escortTimeoutWarningSentFor: String?
        get() = preferences.getString("escort_timeout_warning_sent_for", null)
        set(value) = preferences.edit { putString("escort_timeout_warning_sent_for", value) }

    /** Deadline for which live timeout monitoring was started. */
    var escortTimeoutLiveStartedFor: String?
        get() = preferences.getString("escort_timeout_live_started_for", null)
        set(value) = preferences.edit { putString("escort_timeout_live_started_for", value) }
    /**
     * Int fields default to zero when unset, so a stored zero cannot be told apart from a value
     * that was never written.
     */
    var escortDistanceMeters: Int
        get() = preferences.getInt("escort_distance_meters", 0)
        set(value) = preferences.edit { putInt("escort_distance_meters", value) }
    var escortSafetyMarginMinutes: Int
        get() = preferences.getInt("escort_safety_margin_minutes", 0)
        set(value) = preferences.edit { putInt("escort_safety_margin_minutes", value) }
    /**
     * Falls back to AUTO_UNKNOWN when the key is absent. The elvis only covers a null returned by
     * the platform call, because getString is typed as nullable.
     */
    var escortTransportMode: String
        get() = preferences.getString("escort_transport_mode", "AUTO_UNKNOWN") ?: "AUTO_UNKNOWN"
        set(value) = preferences.edit { putString("escort_transport_mode", value) }
    var escortRiskScore: Int
        get() = preferences.getInt("escort_risk_score", 0)
        set(value) = preferences.edit { putInt("escort_risk_score", value) }
    /**
     * Same pattern, with NORMAL as the fallback level.
     */
    var escortRiskLevel: String
        get() = preferences.getString("escort_risk_level", "NORMAL") ?: "NORMAL"
        set(value) = preferences.edit { putString("escort_risk_level", value) }
    var escortStartedAt: Long
        get() = preferences.getLong("escort_started_at", 0L)
        set(value) = preferences.edit { putLong("escort_started_at", value) }
    /**
     * Holds JSON text that callers parse, and an empty string stands for no summary.
     * clearActivation drops it only when account data is cleared.
     */
    var escortCompletionSummaryJson: String
        get() = preferences.getString("escort_completion_summary", "") ?: ""
        set(value) = preferences.edit { putString("escort_completion_summary", value) }
    /**
     * Defaults to the text of an empty JSON array, so callers can parse it without a null check.
     */
    var escortFavoriteAddresses: String
        get() = preferences.getString("escort_favorite_addresses", "[]") ?: "[]"
        set(value) = preferences.edit { putString("escort_favorite_addresses", value) }
    var bluButtonAddress: String?
        get() = preferences.getString("blu_button_address", null)
        set(value) = preferences.edit { putString("blu_button_address", value) }
    var bluButtonName: String?
        get() = preferences.getString("blu_button_name", null)
        set(value) = preferences.edit { putString("blu_button_name", value) }
    /**
     * Off until it is explicitly enabled.
     */
    var bluBeaconEnabled: Boolean
        get() = preferences.getBoolean("blu_beacon_enabled", false)
        set(value) = preferences.edit { putBoolean("blu_beacon_enabled", value) }

    /**
     * Modèle de bouton d'aide externe associé au téléphone.
     *
     * Une seule source BLE est active à la fois.
     */
    companion object {
        /**
         * These constants are the lowercase forms that normalizeExternalButtonMode returns and the
         * setter stores.
         */
        const val EXTERNAL_BUTTON_NONE = "none"
        const val EXTERNAL_BUTTON_SHELLY = "shelly"
        const val EXTERNAL_BUTTON_WKF300 = "wkf300"
        const val EXTERNAL_BUTTON_SAFEE = "safee"
        /**
         * Private so that every write goes through the normalizing property.
         */
        private const val KEY_EXTERNAL_BUTTON_MODE = "external_button_mode"

        /**
         * Modes de produit supportés par une seule application Android.
         */
        const val MOBILE_APP_FULL = "full"
        /**
         * Same lowercase convention as the button modes; normalizeMobileAppMode only returns these
         * three values.
         */
        const val MOBILE_APP_SOS = "sos"
        const val MOBILE_APP_ESCORT = "escort"
        private const val KEY_MOBILE_APP_MODE = "mobile_app_mode"

        /**
         * Trims and lowercases before matching, so " WKF300 " becomes wkf300. Null, blank and any
         * unknown text such as "abc" all map to shelly, which makes shelly the effective default.
         */
        fun normalizeExternalButtonMode(value: String?): String = when (value?.trim()?.lowercase()) {
            EXTERNAL_BUTTON_WKF300 -> EXTERNAL_BUTTON_WKF300
            EXTERNAL_BUTTON_NONE -> EXTERNAL_BUTTON_NONE
            EXTERNAL_BUTTON_SAFEE -> EXTERNAL_BUTTON_SAFEE
            else -> EXTERNAL_BUTTON_SHELLY
        }

        /**
         * Same normalization as the button mode: anything other than sos or escort, null included,
         * becomes full.
         */
        fun normalizeMobileAppMode(value: String?): String = when (value?.trim()?.lowercase()) {
            MOBILE_APP_SOS -> MOBILE_APP_SOS
            MOBILE_APP_ESCORT -> MOBILE_APP_ESCORT
            else -> MOBILE_APP_FULL
        }
    }

    /**
     * Normalizes on read as well as on write, so any value already stored still yields one of the
     * four constants. An absent key reads as shelly.
     */
    var externalButtonMode: String
        get() = normalizeExternalButtonMode(preferences.getString(KEY_EXTERNAL_BUTTON_MODE, EXTERNAL_BUTTON_SHELLY))
        set(value) = preferences.edit { putString(KEY_EXTERNAL_BUTTON_MODE, normalizeExternalButtonMode(value)) }

    /**
     * Normalizing here and again in the setter gives the same result, because applying
     * normalization a second time changes nothing.
     */
    fun updateExternalButtonMode(value: String?) {
        externalButtonMode = normalizeExternalButtonMode(value)
    }

    /**
     * At most one of these three checks is true at a time, and none of them is true in the none
     * mode.
     */
    val isShellyExternalButtonEnabled: Boolean get() = externalButtonMode == EXTERNAL_BUTTON_SHELLY

    fun isWkf300ExternalButtonEnabled(): Boolean = externalButtonMode == EXTERNAL_BUTTON_WKF300

    fun isSafeeCaseExternalButtonEnabled(): Boolean = externalButtonMode == EXTERNAL_BUTTON_SAFEE

    /**
     * An absent key reads as full. clearActivation removes this key, so a logged-out device reads
     * as full.
     */
    var mobileAppMode: String
        get() = normalizeMobileAppMode(preferences.getString(KEY_MOBILE_APP_MODE, MOBILE_APP_FULL))
        set(value) = preferences.edit { putString(KEY_MOBILE_APP_MODE, normalizeMobileAppMode(value)) }

    fun updateMobileAppMode(value: String?) {
        mobileAppMode = normalizeMobileAppMode(value)
    }

    /**
     * Shared favorite that getBluButtonActionConfig uses as the DOUBLE_PRESS fallback and that
     * setBluButtonActionConfig keeps in step with the DOUBLE_PRESS entry.
     */
    var bluButtonFavoriteId: String?
        get() = preferences.getString("blu_button_favorite_id", null)
        set(value) = preferences.edit { putString("blu_button_favorite_id", value) }

    /** Stored action and favorite for a press pattern, falling back to the default configuration. */
    fun getBluButtonActionConfig(press: ShellyButtonPress): BluButtonActionConfig {
        // Only the action of this default is used below; the favorite has its own fallback.
        val defaultConfig = defaultBluButtonActionConfig(press)
        // A stored name that is no longer a BluButtonAction constant makes valueOf throw.
        // runCatching turns that into null, so the default action is used instead.
        val action = preferences.getString(bluButtonActionKey(press), null)?.let { stored ->
            runCatching { BluButtonAction.valueOf(stored) }.getOrNull()
        } ?: defaultConfig.action
        // Only DOUBLE_PRESS falls back to the shared bluButtonFavoriteId when its own key is
        // missing; every other press gets null.
        val favoriteId = preferences.getString(bluButtonFavoriteKey(press), null)
            ?: if (press == ShellyButtonPress.DOUBLE_PRESS) bluButtonFavoriteId else null
        return BluButtonActionConfig(action, favoriteId)
    }
    /**
     * Always stores the action by its enum name, so even a default action becomes explicit after
     * one call.
     */
    fun setBluButtonActionConfig(press: ShellyButtonPress, config: BluButtonActionConfig) {
        preferences.edit {
            putString(bluButtonActionKey(press), config.action.name)
            // A null favorite removes the per-press key instead of storing null, which makes
            // getBluButtonActionConfig take its fallback path.
            if (config.favoriteId == null) {
                remove(bluButtonFavoriteKey(press))
            } else {
                putString(bluButtonFavoriteKey(press), config.favoriteId)
            }
        }
        // The per-press key may just have been removed, and without this mirror a stale shared
        // favorite would come back through the DOUBLE_PRESS fallback. It runs as a second
        // asynchronous edit after the first one.
        if (press == ShellyButtonPress.DOUBLE_PRESS) bluButtonFavoriteId = config.favoriteId
    }
    /**
     * Compares against the resolved config, including the DOUBLE_PRESS fallback, so a favorite
     * held only in the shared key is also found. Clearing it through setBluButtonActionConfig
     * nulls the shared key as well. Presses that point elsewhere are left untouched.
     */
    fun clearBluButtonFavorite(favoriteId: String) {
        ShellyButtonPress.entries.forEach { press ->
            val config = getBluButtonActionConfig(press)
            if (config.favoriteId == favoriteId) {
                setBluButtonActionConfig(press, config.copy(favoriteId = null))
            }
        }
    }
    /**
     * Timestamps like this one read as 0 when they were never written.
     */
    var bluButtonLastDetectedAt: Long
        get() = preferences.getLong("blu_button_last_detected_at", 0L)
        set(value) = preferences.edit { putLong("blu_button_last_detected_at", value) }
    /**
     * Whether the key exists, not its value, decides null: a stored 0 reads as 0, while a value
     * never written reads as null. Setting null removes the key.
     */
    var bluButtonBattery: Int?
        get() = preferences.takeIf { it.contains("blu_button_battery") }?.getInt("blu_button_battery", 0)
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_battery") else putInt("blu_button_battery", value)
        }
    var bluButtonRssi: Int?
        get() = preferences.takeIf { it.contains("blu_button_rssi") }?.getInt("blu_button_rssi", 0)
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_rssi") else putInt("blu_button_rssi", value)
        }
    var bluButtonLastBeaconPacketId: Int?
        get() = preferences.takeIf { it.contains("blu_button_last_beacon_packet_id") }?.getInt("blu_button_last_beacon_packet_id", 0)
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_last_beacon_packet_id") else putInt("blu_button_last_beacon_packet_id", value)
        }
    var bluButtonLastBeaconPacketAt: Long
        get() = preferences.getLong("blu_button_last_beacon_packet_at", 0L)
        set(value) = preferences.edit { putLong("blu_button_last_beacon_packet_at", value) }
    /**
     * Also reads a zero or negative stored interval as null. For example, a stored 0 gives null,
     * while 1500 gives 1500.
     */
    var bluButtonBeaconIntervalMs: Long?
        get() = preferences.takeIf { it.contains("blu_button_beacon_interval_ms") }?.getLong("blu_button_beacon_interval_ms", 0L)?.takeIf { it > 0L }
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_beacon_interval_ms") else putLong("blu_button_beacon_interval_ms", value)
        }
    var bluButtonLastPacketId: Int?
        get() = preferences.takeIf { it.contains("blu_button_last_packet_id") }?.getInt("blu_button_last_packet_id", 0)
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_last_packet_id") else putInt("blu_button_last_packet_id", value)
        }
    var bluButtonLastActionAt: Long
        get() = preferences.getLong("blu_button_last_action_at", 0L)
        set(value) = preferences.edit { putLong("blu_button_last_action_at", value) }
    /**
     * Uses the same presence-based nullability as the battery property, on a key separate from
     * bluButtonLastPacketId.
     */
    var bluButtonLastAlertPacketId: Int?
        get() = preferences.takeIf { it.contains("blu_button_last_alert_packet_id") }
            ?.getInt("blu_button_last_alert_packet_id", 0)
        set(value) = preferences.edit {
            if (value == null) remove("blu_button_last_alert_packet_id")
            else putInt("blu_button_last_alert_packet_id", value)
        }
    var bluButtonLastAlertAt: Long
        get() = preferences.getLong("blu_button_last_alert_at", 0L)
        set(value) = preferences.edit { putLong("blu_button_last_alert_at", value) }
    /**
     * Service data is stored as lowercase hex because preferences cannot hold byte arrays.
     * commit() writes all five keys synchronously, so a read after this call sees the complete
     * record.
     */
    fun savePendingBluAdvertisement(address: String, name: String?, rssi: Int, serviceData: ByteArray, detectedAt: Long) {
        preferences.edit()
            .putString("pending_blu_address", address)
            .putString("pending_blu_name", name)
            .putInt("pending_blu_rssi", rssi)
            .putString("pending_blu_service_data", serviceData.toHex())
            .putLong("pending_blu_detected_at", detectedAt)
            .commit()
    }

    /**
     * Returns null unless both the address and decodable service data exist. A missing rssi reads
     * as Int.MIN_VALUE and a missing detection time as 0, so absent values stay recognizable.
     */
    fun pendingBluAdvertisement(): PendingBluAdvertisement? {
        val address = preferences.getString("pending_blu_address", null) ?: return null
        // Odd-length or non-hex text decodes to null, which makes the whole record unavailable.
        val serviceData = preferences.getString("pending_blu_service_data", null)?.hexToByteArrayOrNull() ?: return null
        return PendingBluAdvertisement(
            address = address,
            name = preferences.getString("pending_blu_name", null),
            rssi = preferences.getInt("pending_blu_rssi", Int.MIN_VALUE),
            serviceData = serviceData,
            detectedAt = preferences.getLong("pending_blu_detected_at", 0L)
        )
    }

    /**
     * Removes all five keys in one synchronous commit, so pendingBluAdvertisement returns null
     * straight afterwards.
     */
    fun clearPendingBluAdvertisement() {
        preferences.edit()
            .remove("pending_blu_address")
            .remove("pending_blu_name")
            .remove("pending_blu_rssi")
            .remove("pending_blu_service_data")
            .remove("pending_blu_detected_at")
            .commit()
    }
    /**
     * Two independent flags on separate keys; setting one never changes the other.
     */
    var bluBatteryOptimizationPromptedV2: Boolean
        get() = preferences.getBoolean("blu_battery_optimization_prompted_v2", false)
        set(value) = preferences.edit { putBoolean("blu_battery_optimization_prompted_v2", value) }
    var bluBatteryOptimizationPromptedV3: Boolean
        get() = preferences.getBoolean("blu_battery_optimization_prompted_v3", false)
        set(value) = preferences.edit { putBoolean("blu_battery_optimization_prompted_v3", value) }

    /** Whether the full-screen alert permission prompt was already shown. */
    var bluFullScreenIntentPrompted: Boolean
        get() = preferences.getBoolean("blu_full_screen_intent_prompted", false)
        set(value) = preferences.edit { putBoolean("blu_full_screen_intent_prompted", value) }
    /** Whether the autostart settings prompt was already shown. */
    var bluAutoStartPrompted: Boolean
        get() = preferences.getBoolean("blu_auto_start_prompted", false)
        set(value) = preferences.edit { putBoolean("blu_auto_start_prompted", value) }
    /**
     * When no code is stored, a fixed built-in default string is returned. clearActivation removes
     * both codes when account data is cleared, which brings the defaults back.
     */
    var escortSecurityCode: String
        get() = preferences.getString("escort_security_code", "2580") ?: "2580"
        set(value) = preferences.edit { putString("escort_security_code", value) }
    var escortDuressCode: String
        get() = preferences.getString("escort_duress_code", "9870") ?: "9870"
        set(value) = preferences.edit { putString("escort_duress_code", value) }

    /** Last known emergency contact list, stored encrypted on the device. */
    var emergencyContacts: String?
        get() = preferences.getString("emergency_contacts", null)
        set(value) = preferences.edit { putString("emergency_contacts", value) }
    /**
     * JSON array text that defaults to an empty array; it is dropped together with the other
     * account data.
     */
    var appHistoryJson: String
        get() = preferences.getString("app_history", "[]") ?: "[]"
        set(value) = preferences.edit { putString("app_history", value) }
    var helpRequestEventId: String?
        get() = preferences.getString("help_request_event_id", null)
        set(value) = preferences.edit { putString("help_request_event_id", value) }
    /**
     * Unknown or missing names read as HelpFlowState.NORMAL, and the setter stores the enum name.
     */
    var helpFlowState: HelpFlowState
        get() = preferences.getString("help_flow_state", null)?.let { runCatching { HelpFlowState.valueOf(it) }.getOrNull() } ?: HelpFlowState.NORMAL
        set(value) = preferences.edit { putString("help_flow_state", value.name) }
    var helpHistorySessionId: String?
        get() = preferences.getString("help_history_session_id", null)
        set(value) = preferences.edit { putString("help_history_session_id", value) }
    var helpFlowStartedAt: Long
        get() = preferences.getLong("help_flow_started_at", 0L)
        set(value) = preferences.edit { putLong("help_flow_started_at", value) }

    /**
     * Defaults to on until it is turned off.
     */
    var speakerphoneEnabled: Boolean
        get() = preferences.getBoolean("speakerphone_enabled", true)
        set(value) = preferences.edit { putBoolean("speakerphone_enabled", value) }
    /**
     * The per-source key siren_<NAME> wins when present. Otherwise SCREEN and BLUETOOTH inherit
     * manual_sos_deterrence_audio_enabled, which is itself true when unset, and SAFE_CHECK and
     * ESCORT_TIMEOUT default to true. Example: with no siren_SCREEN key and the shared flag false,
     * SCREEN reads false but SAFE_CHECK reads true.
     */
    fun sirenEnabled(source: SosSirenSource): Boolean = preferences.getBoolean(
        "siren_${source.name}",
        when (source) {
            // This when has no else branch, so every SosSirenSource value needs a case here.
            SosSirenSource.SCREEN,
            SosSirenSource.BLUETOOTH -> preferences.getBoolean("manual_sos_deterrence_audio_enabled", true)
            SosSirenSource.SAFE_CHECK,
            SosSirenSource.ESCORT_TIMEOUT -> true
        }
    )
    /**
     * Writes only the per-source key; nothing in this class changes the shared manual flag.
     */
    fun setSirenEnabled(source: SosSirenSource, enabled: Boolean) = preferences.edit {
        putBoolean("siren_${source.name}", enabled)
    }
    /**
     * Silent mode overrides every per-source switch.
     */
    fun canPlaySiren(source: SosSirenSource): Boolean = !appSilentModeEnabled && sirenEnabled(source)
    var activeSirenKey: String?
        get() = preferences.getString("active_siren_key", null)
        set(value) = preferences.edit { putString("active_siren_key", value) }

    /**
     * Every sound is on until it is turned off.
     */
    fun notificationSoundEnabled(sound: AppNotificationSound): Boolean =
        preferences.getBoolean("notification_sound_${sound.name}", true)

    fun setNotificationSoundEnabled(sound: AppNotificationSound, enabled: Boolean) = preferences.edit {
        putBoolean("notification_sound_${sound.name}", enabled)
    }

    /**
     * Clamped on both sides: writing 150 stores 100, and writing -5 stores 0. A stored value
     * outside the range is clamped again when it is read.
     */
    var operatorVolumePercent: Int
        get() = preferences.getInt("operator_volume_percent", 100).coerceIn(0, 100)
        set(value) = preferences.edit { putInt("operator_volume_percent", value.coerceIn(0, 100)) }

    /**
     * Read by canPlaySiren, where true mutes every siren source.
     */
    var appSilentModeEnabled: Boolean
        get() = preferences.getBoolean("app_silent_mode_enabled", false)
        set(value) = preferences.edit { putBoolean("app_silent_mode_enabled", value) }

    /** Configuration SIA et dernier résultat ; une valeur vide supprime la clé. */
    var mobileSiaConfigJson: String?
        get() = preferences.getString("mobile_sia_config", null)
        set(value) = preferences.edit {
            // Blank text counts as absent: writing "  " removes the key, so the getter returns
            // null rather than whitespace.
            if (value.isNullOrBlank()) remove("mobile_sia_config") else putString("mobile_sia_config", value)
        }
    /**
     * Unaffected by the blank rule; only clearActivation removes it.
     */
    var mobileSiaSyncedAt: Long
        get() = preferences.getLong("mobile_sia_synced_at", 0L)
        set(value) = preferences.edit { putLong("mobile_sia_synced_at", value) }
    var mobileSiaLastResultJson: String?
        get() = preferences.getString("mobile_sia_last_result", null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) remove("mobile_sia_last_result") else putString("mobile_sia_last_result", value)
        }
    /**
     * Same rule: a null or blank event id removes the key.
     */
    var mobileSiaFallbackSentForEventId: String?
        get() = preferences.getString("mobile_sia_fallback_sent_for_event_id", null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) remove("mobile_sia_fallback_sent_for_event_id") else putString("mobile_sia_fallback_sent_for_event_id", value)
        }

    /** Local escort SIA fallback state; blank values clear the stored key. */
    var mobileSiaEscortFallbackActiveFor: String?
        get() = preferences.getString("mobile_sia_escort_fallback_active_for", null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) remove("mobile_sia_escort_fallback_active_for") else putString("mobile_sia_escort_fallback_active_for", value)
        }
    /**
     * Reads as 0 when no heartbeat time has been recorded.
     */
    var mobileSiaEscortLastHeartbeatAt: Long
        get() = preferences.getLong("mobile_sia_escort_last_heartbeat_at", 0L)
        set(value) = preferences.edit { putLong("mobile_sia_escort_last_heartbeat_at", value) }
    var mobileSiaEscortTimeoutSentFor: String?
        get() = preferences.getString("mobile_sia_escort_timeout_sent_for", null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) remove("mobile_sia_escort_timeout_sent_for") else putString("mobile_sia_escort_timeout_sent_for", value)
        }
    var mobileSiaEscortArrivalCandidateAt: Long
        get() = preferences.getLong("mobile_sia_escort_arrival_candidate_at", 0L)
        set(value) = preferences.edit { putLong("mobile_sia_escort_arrival_candidate_at", value) }
    var mobileSiaEscortArrivedLocallyFor: String?
        get() = preferences.getString("mobile_sia_escort_arrived_locally_for", null)
        set(value) = preferences.edit {
            if (value.isNullOrBlank()) remove("mobile_sia_escort_arrived_locally_for") else putString("mobile_sia_escort_arrived_locally_for", value)
        }
    /**
     * Returns the current sequence and stores the next one, wrapping within 1..9999. A stored 41
     * returns 41 and stores 42, a stored 9999 returns 9999 and stores 1, and an absent key reads
     * as 1.
     */
    fun nextMobileSiaSequence(): Int {
        // Coercing first keeps an out-of-range stored value inside the range: 0 becomes 1, and
        // 12000 becomes 9999.
        val current = preferences.getInt("mobile_sia_sequence", 1).coerceIn(1, 9999)
        val next = if (current >= 9999) 1 else current + 1
        // An asynchronous write; the return does not wait for it.
        preferences.edit { putInt("mobile_sia_sequence", next) }
        return current
    }

    /**
     * All three session fields must be non-blank. clearActivation removes all three, which makes
     * this false.
     */
    val isActivated: Boolean get() = !deviceId.isNullOrBlank() && !mobileToken.isNullOrBlank() && !apiBaseUrl.isNullOrBlank()
    /**
     * Builds one editor, commits it synchronously and returns commit's result.
     */
    fun clearActivation(pendingLogout: String? = null, clearAccountData: Boolean = false): Boolean = preferences.edit().apply {
        // A random UUID suffix gives each queued logout its own key, so a repeated call never
        // overwrites an earlier entry that pendingLogouts has not yet drained.
        if (pendingLogout != null) putString("pending_logout_${UUID.randomUUID()}", pendingLogout)
        // Queuing a logout implies clearing account data, even when clearAccountData is false.
        if (clearAccountData || pendingLogout != null) {
            remove("app_history")
            remove("escort_completion_summary")
            remove("escort_favorite_addresses")
            remove("emergency_contacts")
            remove("escort_security_code")
            remove("escort_duress_code")
        }
        // The session, the help flow, the SIA state and sequence, and both mode keys are always
        // removed. Escort destination fields, BLE button settings, siren and sound switches and
        // silent mode are kept.
        remove("account_logout_key")
        remove("api_base_url")
        remove("device_id")
        remove("mobile_token")
        remove("activated_at")
        remove("active_event_id")
        remove("active_escort_id")
        remove("help_request_event_id")
        remove("help_flow_state")
        remove("help_flow_started_at")
        remove("help_history_session_id")
        remove("mobile_sia_config")
        remove("mobile_sia_synced_at")
        remove("mobile_sia_last_result")
        remove("mobile_sia_fallback_sent_for_event_id")
        remove("mobile_sia_escort_fallback_active_for")
        remove("mobile_sia_escort_last_heartbeat_at")
        remove("mobile_sia_escort_timeout_sent_for")
        remove("mobile_sia_escort_arrival_candidate_at")
        remove("mobile_sia_escort_arrived_locally_for")
        // Removing the sequence makes nextMobileSiaSequence start again at 1.
        remove("mobile_sia_sequence")
        // Without these keys, the modes read back as shelly and full.
        remove(KEY_EXTERNAL_BUTTON_MODE)
        remove(KEY_MOBILE_APP_MODE)
    }.commit()
    /**
     * Builds one key per press from the lowercase enum name, for example DOUBLE_PRESS becomes
     * blu_button_action_double_press.
     */
    private fun bluButtonActionKey(press: ShellyButtonPress) = "blu_button_action_${press.name.lowercase()}"
    private fun bluButtonFavoriteKey(press: ShellyButtonPress) = "blu_button_favorite_${press.name.lowercase()}"

    /**
     * Masking with 0xFF turns a negative byte into 0..255 before formatting, so -1 becomes "ff"
     * and 10 becomes "0a". The output always has two digits per byte.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }

    private fun String.hexToByteArrayOrNull(): ByteArray? {
        // An odd length cannot form whole bytes, so it is rejected before decoding.
        if (length % 2 != 0) return null
        // Each pair of characters is parsed as base 16. A character outside hex throws, and
        // runCatching maps that to null.
        return runCatching {
            ByteArray(length / 2) { index ->
                substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }
}
