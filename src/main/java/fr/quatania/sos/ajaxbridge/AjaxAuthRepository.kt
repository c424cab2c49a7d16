/*
 * Logs a user into the Ajax mobile gateway by password or by TOTP code. Each entry point builds a
 * protobuf request, sends it as a unary gRPC call and passes the raw reply to parseLoginResponse.
 * On success the parser builds an AjaxSession, stores it through the session manager and returns
 * Success. A failed password login that carries a TOTP block returns TotpRequired instead of
 * Failure.
 */
package fr.quatania.sos.ajaxbridge

class AjaxAuthRepository(
    private val client: AjaxGrpcClient,
    private val sessionManager: AjaxSessionManager
) {
    /**
     * The password goes out only as the session manager's hash, and the email is trimmed both in
     * the request and in the stored session.
     */
    suspend fun login(email: String, password: String): AjaxLoginResult {
        val request = AjaxProto.message(
            AjaxProto.stringField(1, email.trim()),
            AjaxProto.stringField(2, sessionManager.passwordHash(password)),
            AjaxProto.intField(3, USER_ROLE_USER)
        )
        return parseLoginResponse(
            email = email.trim(),
            payload = client.unary(LOGIN_PASSWORD_PATH, request, false),
            isTotp = false
        )
    }

    /**
     * Field numbers differ from the password request: role is field 2, the code is field 3 and the
     * request id is field 4. The code is trimmed, but the request id is sent as given.
     */
    suspend fun loginTotp(email: String, requestId: String, totp: String): AjaxLoginResult {
        val request = AjaxProto.message(
            AjaxProto.stringField(1, email.trim()),
            AjaxProto.intField(2, USER_ROLE_USER),
            AjaxProto.stringField(3, totp.trim()),
            AjaxProto.stringField(4, requestId)
        )
        return parseLoginResponse(
            email = email.trim(),
            payload = client.unary(LOGIN_TOTP_PATH, request, false),
            isTotp = true
        )
    }

    private fun parseLoginResponse(email: String, payload: ByteArray, isTotp: Boolean): AjaxLoginResult {
        val response = AjaxProto.parse(payload)
        val success = AjaxProto.bytes(response, 1)
        if (success != null) {
            val successFields = AjaxProto.parse(success)
            // The access token is returned as raw bytes and stored as lowercase hex.
            val token = AjaxProto.bytes(successFields, 1)
                ?.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                .orEmpty()
            val userFields = AjaxProto.bytes(successFields, 2)?.let(AjaxProto::parse).orEmpty()
            val userHexId = AjaxProto.string(userFields, 1).orEmpty()
            // Token and user id must both be non-blank; otherwise no session is stored and Failure
            // is returned.
            return if (token.isNotBlank() && userHexId.isNotBlank()) {
                AjaxSession(
                    email = email,
                    sessionTokenHex = token,
                    userHexId = userHexId,
                    deviceId = sessionManager.deviceId()
                ).also(sessionManager::setSession)
                    .let(AjaxLoginResult::Success)
            } else {
                AjaxLoginResult.Failure("Session Ajax incomplete")
            }
        }

        // With no failure message the list is empty, so the reason falls to the default text.
        val failureFields = AjaxProto.bytes(response, 2)?.let(AjaxProto::parse).orEmpty()
        if (!isTotp) {
            AjaxProto.bytes(failureFields, 2)
                ?.let { AjaxProto.parse(it) }
                ?.let { return AjaxLoginResult.TotpRequired(AjaxProto.string(it, 1).orEmpty()) }
        }
        // The first field number in the failure message picks the text, and numbers 2 to 4 mean
        // different things in each flow. For example, 4 gives "Compte verrouille" after a password
        // login but "Code 2FA invalide" after a TOTP login.
        val reason = when (failureFields.firstOrNull()?.number) {
            1 -> "Requete Ajax refusee"
            3 -> if (isTotp) "Compte verrouille" else "Compte non confirme"
            4 -> if (isTotp) "Code 2FA invalide" else "Compte verrouille"
            5 -> "Identifiants invalides"
            2 -> if (isTotp) "Compte non confirme" else "2FA requise"
            else -> "Connexion Ajax refusee"
        }
        return AjaxLoginResult.Failure(reason)
    }

    private companion object {
        const val LOGIN_PASSWORD_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_password.LoginByPasswordService/execute"
        const val LOGIN_TOTP_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_totp.LoginByTotpService/execute"
        const val USER_ROLE_USER = 1
    }
}
