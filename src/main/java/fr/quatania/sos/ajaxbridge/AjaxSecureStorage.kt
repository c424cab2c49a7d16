/*
 * Persists the login session, a stable client device ID, the chosen space and a short history of
 * test results in encrypted shared preferences. The master key and the preference file are created
 * on construction. Every write goes through edit().apply(), which updates memory at once and
 * reaches disk asynchronously. Session, device ID and space ID share one file, but clearSession
 * drops only the session keys.
 */
package fr.quatania.sos.ajaxbridge

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

class AjaxSecureStorage(context: Context) {
    private val masterKey = MasterKey.Builder(context.applicationContext)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted deterministically with AES-SIV, so lookups by name still work, while
     * values use AES-GCM.
     */
    private val preferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        "ajax_bridge_store",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    var deviceId: String?
        get() = preferences.getString(KEY_DEVICE_ID, null)
        set(value) = preferences.edit().putString(KEY_DEVICE_ID, value).apply()

    var selectedSpaceId: String?
        get() = preferences.getString(KEY_SELECTED_SPACE_ID, null)
        set(value) = preferences.edit().putString(KEY_SELECTED_SPACE_ID, value).apply()

    fun saveSession(session: AjaxSession) {
        preferences.edit()
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_SESSION_TOKEN, session.sessionTokenHex)
            .putString(KEY_USER_HEX_ID, session.userHexId)
            .putString(KEY_DEVICE_ID, session.deviceId)
            .putString(KEY_APP_LABEL, session.appLabel)
            .apply()
    }

    /**
     * Returns null unless all four required values are present. A missing app label falls back to
     * Ajax.
     */
    fun loadSession(): AjaxSession? {
        val email = preferences.getString(KEY_EMAIL, null) ?: return null
        val token = preferences.getString(KEY_SESSION_TOKEN, null) ?: return null
        val userHexId = preferences.getString(KEY_USER_HEX_ID, null) ?: return null
        val deviceId = preferences.getString(KEY_DEVICE_ID, null) ?: return null
        return AjaxSession(
            email,
            token,
            userHexId,
            deviceId,
            preferences.getString(KEY_APP_LABEL, "Ajax") ?: "Ajax"
        )
    }

    /**
     * Device ID and selected space are not removed, so a later login keeps the same device
     * identity and choice of space.
     */
    fun clearSession() {
        preferences
            .edit()
            .remove(KEY_EMAIL)
            .remove(KEY_SESSION_TOKEN)
            .remove(KEY_USER_HEX_ID)
            .remove(KEY_APP_LABEL)
            .apply()
    }

    /**
     * The newest item goes first and only the 20 most recent are kept, so a 21st append drops the
     * oldest.
     */
    fun appendHistory(item: AjaxTestHistoryItem) {
        val current = loadHistory().toMutableList()
        current.add(0, item)
        saveHistory(current.take(20))
    }

    /**
     * Unparsable JSON gives an empty list, and entries that are not objects are skipped. Missing
     * fields take the opt defaults (0, empty string, false), and an unknown status name becomes
     * ERROR.
     */
    fun loadHistory(): List<AjaxTestHistoryItem> {
        val raw = preferences.getString(KEY_HISTORY, "[]") ?: "[]"
        val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val result = mutableListOf<AjaxTestHistoryItem>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            result += AjaxTestHistoryItem(
                at = o.optLong("at"),
                source = o.optString("source"),
                spaceId = o.optString("spaceId"),
                spaceName = o.optString("spaceName"),
                withLocation = o.optBoolean("withLocation"),
                status = runCatching { AjaxPanicStatus.valueOf(o.optString("status")) }.getOrDefault(AjaxPanicStatus.ERROR),
                detail = o.optString("detail")
            )
        }
        return result
    }

    private fun saveHistory(items: List<AjaxTestHistoryItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("at", item.at)
                    .put("source", item.source)
                    .put("spaceId", item.spaceId)
                    .put("spaceName", item.spaceName)
                    .put("withLocation", item.withLocation)
                    .put("status", item.status.name)
                    .put("detail", item.detail)
            )
        }
        preferences.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    private companion object {
        const val KEY_EMAIL = "email"
        const val KEY_SESSION_TOKEN = "session_token"
        const val KEY_USER_HEX_ID = "user_hex_id"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_APP_LABEL = "app_label"
        const val KEY_SELECTED_SPACE_ID = "selected_space_id"
        const val KEY_HISTORY = "history"
    }
}
