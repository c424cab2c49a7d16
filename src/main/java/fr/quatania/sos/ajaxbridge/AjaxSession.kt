package fr.quatania.sos.ajaxbridge

/**
 * A signed-in Ajax session as stored by [AjaxSecureStorage]; the token is the lowercase hex of the
 * bytes the login returned.
 */
data class AjaxSession(
    val email: String,
    val sessionTokenHex: String,
    val userHexId: String,
    val deviceId: String,
    val appLabel: String = "Ajax"
)
