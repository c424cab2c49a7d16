package fr.quatania.sos.network

/**
 * A non-2xx answer of the centre; status is the HTTP code (401 = access revoked).
 */
class MobileHttpError(val status: Int, message: String) : IllegalStateException(message)
