package fr.quatania.sos.ajaxbridge

/** One of the user's Ajax spaces; the screen shows hubId only when it is not blank. */
data class AjaxSpace(
    val id: String,
    val name: String,
    val state: String,
    val hubId: String = ""
)
