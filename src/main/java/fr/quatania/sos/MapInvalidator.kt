/*
 * Asks the given osmdroid map view to redraw each time it is invoked.
 */
package fr.quatania.sos

import org.osmdroid.views.MapView

internal object MapInvalidator : (MapView) -> Unit {
    override fun invoke(view: MapView) {
        view.invalidate()
    }
}
