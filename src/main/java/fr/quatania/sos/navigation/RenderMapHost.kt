/*
 * Holds one snapshot of the navigation values. When invoked with a host, it draws them there in a
 * single render call, with recenter passed as a plain Int.
 */
package fr.quatania.sos.navigation

internal class RenderMapHost(
    private val data: EscortNavigationData?,
    private val position: NavPoint?,
    private val destination: NavPoint?,
    private val progress: NavProgress?,
    private val gpsAvailable: Boolean,
    private val threeD: Boolean,
    private val recenter: Int,
) : (EscortMapHost) -> Unit {
    override fun invoke(it: EscortMapHost) { it.render(data, position, destination, progress, gpsAvailable, threeD, recenter) }
}
