/*
 * Callback that releases whichever EscortMapHost it is handed.
 */
package fr.quatania.sos.navigation

internal object ReleaseMapHost : (EscortMapHost) -> Unit {
    override fun invoke(it: EscortMapHost) { it.release() }
}
