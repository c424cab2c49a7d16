package fr.quatania.sos.ajaxbridge

/** Outcome of an Ajax call as the bridge reports it; [userLabel] gives its French label. */
enum class AjaxPanicStatus {
    SUCCESS,
    ERROR,
    PERMISSION_DENIED,
    SPACE_NOT_FOUND,
    HUB_NOT_ALLOWED,
    NETWORK_UNAVAILABLE
}
