package fr.quatania.sos.ajaxbridge

/** A failed Ajax call, with the status the bridge maps it to. */
class AjaxBridgeException(val status: AjaxPanicStatus, message: String) : Exception(message)
