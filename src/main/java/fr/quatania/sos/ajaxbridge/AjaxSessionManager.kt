/*
 * Holds the current session in memory, mirrored to AjaxSecureStorage, and builds the metadata maps
 * sent with each call. The session is read from storage once at construction. setSession and clear
 * update both the memory copy and the stored copy.
 */
package fr.quatania.sos.ajaxbridge

import java.security.MessageDigest
import java.util.UUID

class AjaxSessionManager(
    private val storage: AjaxSecureStorage
) {
    private var current: AjaxSession? = storage.loadSession()
    val session: AjaxSession?
        get() = current

    val isAuthenticated: Boolean
        get() = current != null

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same value.
     */
    fun deviceId(): String = storage.deviceId ?: UUID.randomUUID().toString().also { storage.deviceId = it }

    /**
     * Gives the lowercase hex of the SHA-256 digest, 64 characters long. Each byte is formatted
     * unsigned, so -1 becomes ff.
     */
    fun passwordHash(password: String): String = MessageDigest.getInstance("SHA-256")
        .digest(password.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }

    fun setSession(session: AjaxSession) {
        current = session
        storage.saveSession(session)
    }

    fun clear() {
        current = null
        storage.clearSession()
    }

    fun deviceMetadata(): Map<String, String> = mapOf(
        "client-device-id" to deviceId(),
        "client-device-model" to "SM-A536B",
        "client-os" to "Android",
        "client-version-major" to "3.30",
        "application-label" to "Ajax",
        "client-device-type" to "MOBILE"
    )

    /**
     * Without a session only device metadata is returned. With one, the session headers are added;
     * the two key sets do not overlap.
     */
    fun callMetadata(): Map<String, String> {
        val session = current ?: return deviceMetadata()
        return mapOf(
            "client-session-token" to session.sessionTokenHex,
            "a911-user-id" to session.userHexId,
            "client-user-login" to session.email,
            "client-user-role" to "USER"
        ) + deviceMetadata()
    }
}
