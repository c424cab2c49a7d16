/*
 * Outcome of an externally triggered panic, kept alongside its space and location flag.
 */
package fr.quatania.sos.ajaxbridge

data class AjaxExternalPanicResult(
    val status: AjaxPanicStatus,
    val detail: String,
    val spaceId: String?,
    val withLocation: Boolean
)
