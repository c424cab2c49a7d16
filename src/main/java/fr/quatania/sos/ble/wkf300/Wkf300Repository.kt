/*
 * Stores WKF300 beacon settings and device profiles in private SharedPreferences. The whole
 * profile list is kept as one JSON array string under a single key. Every read parses the full
 * array and every change rewrites it, so each mutating method reads profiles(), transforms the
 * list and passes it to saveProfiles(). Scans are matched to stored profiles by address, namespace
 * and instance prefix. associate() creates or refreshes a profile, markSeen() records a sighting,
 * and snapshot() turns last-seen times into a connection state.
 */
package fr.quatania.sos.ble.wkf300

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class Wkf300Repository(context: Context) {
    /**
     * Uses the application context so the repository does not keep a shorter-lived context such as
     * an Activity alive.
     */
    private val preferences = context.applicationContext
        .getSharedPreferences("wkf300_store", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = preferences.getBoolean(KEY_ENABLED, false)
        set(value) {
            preferences.edit { putBoolean(KEY_ENABLED, value) }
        }

    var ajaxPanicEnabled: Boolean
        get() = preferences.getBoolean(KEY_AJAX_PANIC_ENABLED, false)
        set(value) {
            preferences.edit { putBoolean(KEY_AJAX_PANIC_ENABLED, value) }
        }

    fun profiles(): List<Wkf300DeviceProfile> {
        // The elvis only covers a null return; the "[]" default already handles a missing key.
        val rawProfiles = preferences.getString(KEY_PROFILES, "[]") ?: "[]"
        // Malformed stored JSON yields an empty list instead of throwing, and non-object entries
        // are skipped below.
        val array = runCatching {
            JSONArray(rawProfiles)
        }.getOrDefault(JSONArray())

        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                add(json.toProfile())
            }
        }
    }

    fun snapshot(): Wkf300Snapshot {
        val profiles = profiles()
        // Branches are checked in order, so one profile seen 30 s ago gives DETECTED even if
        // others are older. Disabled profiles and never-seen ones (lastSeenAt 0) count for
        // nothing, so a list holding only those ends in CRITICAL_MISSING. Example: last seen 5
        // minutes ago, 300_000 ms is above 60_000 but within 900_000, giving MISSING.
        val state = when {
            !enabled -> Wkf300ConnectionState.DISABLED
            profiles.isEmpty() -> Wkf300ConnectionState.NOT_ASSOCIATED
            // Seen within the last minute.
            profiles.any {
                it.enabled &&
                    it.lastSeenAt > 0L &&
                    now() - it.lastSeenAt <= 60_000L
            } -> Wkf300ConnectionState.DETECTED
            // Seen within the last 15 minutes.
            profiles.any {
                it.enabled &&
                    it.lastSeenAt > 0L &&
                    now() - it.lastSeenAt <= 15 * 60_000L
            } -> Wkf300ConnectionState.MISSING
            else -> Wkf300ConnectionState.CRITICAL_MISSING
        }
        return Wkf300Snapshot(
            enabled = enabled,
            ajaxPanicEnabled = ajaxPanicEnabled,
            profiles = profiles,
            connectionState = state
        )
    }

    fun associate(scan: Wkf300ScanResult): Wkf300DeviceProfile {
        // Associating a device also switches the global enabled flag on.
        enabled = true
        val currentProfiles = profiles()
        // Requires an exact prefix match, unlike the startsWith check used by findAssociated.
        val existing = currentProfiles.firstOrNull { sameIdentity(it, scan) }
        // Only id, customName and lastEventAt carry over from an existing profile. Fields not
        // passed here, such as missingSince, take the constructor defaults. A new profile is
        // numbered from the current count, so two stored profiles give "WKF300 3".
        val profile = Wkf300DeviceProfile(
            id = existing?.id ?: UUID.randomUUID().toString(),
            deviceAddress = scan.deviceAddress,
            deviceName = scan.deviceName.ifBlank { "WKF300" },
            namespace = scan.namespace,
            instancePrefix = scan.instancePrefix,
            lastKnownInstanceId = scan.instanceId,
            lastSeenAt = scan.timestamp,
            customName = existing?.customName ?: "WKF300 ${currentProfiles.size + 1}",
            enabled = true,
            rssi = scan.rssi,
            lastEventAt = existing?.lastEventAt ?: 0L
        )
        // Puts the associated profile first and drops any older entry with the same id, so ids
        // stay unique.
        val updated = listOf(profile) + currentProfiles.filterNot { it.id == profile.id }
        saveProfiles(updated)
        return profile
    }

    fun forget(profileId: String) {
        saveProfiles(profiles().filterNot { it.id == profileId })
    }

    fun setProfileEnabled(profileId: String, enabled: Boolean) {
        // An unknown id leaves the list unchanged, though it is still rewritten.
        updateProfile(profileId) { it.copy(enabled = enabled) }
    }

    fun findAssociated(scan: Wkf300ScanResult): Wkf300DeviceProfile? {
        // Only enabled profiles can match. The first match in list order wins, and associate()
        // puts the newest profile first.
        val currentProfiles = profiles().filter { it.enabled }
        return currentProfiles
            .firstOrNull { profile ->
                profile.deviceAddress.equals(scan.deviceAddress, ignoreCase = true) &&
                    profile.namespace.equals(scan.namespace, ignoreCase = true) &&
                    instancePrefixMatches(profile, scan)
            }
            // Fallback when the device address changed: match by beacon identity and name.
            ?: currentProfiles
                .firstOrNull { profile ->
                    profile.namespace.equals(scan.namespace, ignoreCase = true) &&
                        instancePrefixMatches(profile, scan) &&
                        profile.deviceName.uppercase(Locale.US).contains("WKF300") &&
                        scan.deviceName.uppercase(Locale.US).contains("WKF300")
                }
    }

    fun markSeen(profile: Wkf300DeviceProfile, scan: Wkf300ScanResult): Wkf300DeviceProfile {
        // Resets missingSince to 0 on every sighting. A blank scan name keeps the stored name.
        val updated = profile.copy(
            deviceName = scan.deviceName.ifBlank { profile.deviceName },
            lastSeenAt = scan.timestamp,
            rssi = scan.rssi,
            missingSince = 0L
        )
        saveProfile(updated)
        return updated
    }

    fun saveProfile(profile: Wkf300DeviceProfile) {
        // Replaces an existing entry only; a profile whose id is not stored is not added.
        saveProfiles(profiles().map { if (it.id == profile.id) profile else it })
    }

    private fun updateProfile(
        profileId: String,
        update: (Wkf300DeviceProfile) -> Wkf300DeviceProfile
    ) {
        saveProfiles(profiles().map { if (it.id == profileId) update(it) else it })
    }

    private fun sameIdentity(profile: Wkf300DeviceProfile, scan: Wkf300ScanResult): Boolean =
        profile.deviceAddress.equals(scan.deviceAddress, ignoreCase = true) &&
            profile.namespace.equals(scan.namespace, ignoreCase = true) &&
            profile.instancePrefix.equals(scan.instancePrefix, ignoreCase = true)

    private fun instancePrefixMatches(
        profile: Wkf300DeviceProfile,
        scan: Wkf300ScanResult
    ): Boolean {
        // A blank prefix accepts any instance id. Otherwise the comparison ignores case, so prefix
        // "ab12" matches instance "AB12FF".
        if (profile.instancePrefix.isBlank()) return true
        return scan.instanceId.uppercase(Locale.US)
            .startsWith(profile.instancePrefix.uppercase(Locale.US))
    }

    private fun saveProfiles(value: List<Wkf300DeviceProfile>) {
        val array = JSONArray()
        value.forEach { array.put(it.toJson()) }
        // edit {} applies asynchronously by default, replacing the whole list in one write.
        preferences.edit { putString(KEY_PROFILES, array.toString()) }
    }

    private fun JSONObject.toProfile(): Wkf300DeviceProfile =
        Wkf300DeviceProfile(
            id = optString("id").ifBlank { UUID.randomUUID().toString() },
            type = optString("type", "wkf300"),
            deviceAddress = optString("deviceAddress"),
            deviceName = optString("deviceName", "WKF300"),
            namespace = optString("namespace"),
            instancePrefix = optString("instancePrefix"),
            lastKnownInstanceId = optString("lastKnownInstanceId"),
            lastSeenAt = optLong("lastSeenAt", 0L),
            customName = optString("customName", "WKF300"),
            enabled = optBoolean("enabled", true),
            rssi = if (has("rssi") && !isNull("rssi")) optInt("rssi") else null,
            lastEventAt = optLong("lastEventAt", 0L),
            missingSince = optLong("missingSince", 0L),
            lastMissingHistoryAt = optLong("lastMissingHistoryAt", 0L),
            lastCriticalMissingHistoryAt = optLong("lastCriticalMissingHistoryAt", 0L)
        )

    private fun Wkf300DeviceProfile.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("type", type)
            .put("deviceAddress", deviceAddress)
            .put("deviceName", deviceName)
            .put("namespace", namespace)
            .put("instancePrefix", instancePrefix)
            .put("lastKnownInstanceId", lastKnownInstanceId)
            .put("lastSeenAt", lastSeenAt)
            .put("customName", customName)
            .put("enabled", enabled)
            .put("rssi", rssi)
            .put("lastEventAt", lastEventAt)
            .put("missingSince", missingSince)
            .put("lastMissingHistoryAt", lastMissingHistoryAt)
            .put("lastCriticalMissingHistoryAt", lastCriticalMissingHistoryAt)

    /**
     * Wall-clock time, so changes to the device clock shift the age checks in snapshot().
     */
    private fun now(): Long = System.currentTimeMillis()

    /**
     * Key names of the stored preferences; renaming them orphans existing data.
     */
    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_AJAX_PANIC_ENABLED = "ajax_panic_enabled"
        const val KEY_PROFILES = "profiles"
    }
}
