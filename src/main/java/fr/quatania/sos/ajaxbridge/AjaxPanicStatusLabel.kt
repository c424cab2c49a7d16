/*
 * Maps each AjaxPanicStatus case to a short French label shown to the user.
 */
package fr.quatania.sos.ajaxbridge

/**
 * The when has no else branch, so any new status must get a label here before the code compiles.
 */
fun AjaxPanicStatus.userLabel(): String = when (this) {
    AjaxPanicStatus.SUCCESS -> "Succes"
    AjaxPanicStatus.ERROR -> "Erreur Ajax"
    AjaxPanicStatus.PERMISSION_DENIED -> "Permission refusee"
    AjaxPanicStatus.SPACE_NOT_FOUND -> "Espace introuvable"
    AjaxPanicStatus.HUB_NOT_ALLOWED -> "Hub non autorise"
    AjaxPanicStatus.NETWORK_UNAVAILABLE -> "Reseau indisponible"
}
