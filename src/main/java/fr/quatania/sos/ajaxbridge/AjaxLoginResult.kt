package fr.quatania.sos.ajaxbridge

sealed class AjaxLoginResult {
    data class Success(val session: AjaxSession) : AjaxLoginResult()

    /** The password was accepted and a 2FA code must be sent with this request id. */
    data class TotpRequired(val requestId: String) : AjaxLoginResult()

    data class Failure(val message: String) : AjaxLoginResult()
}
