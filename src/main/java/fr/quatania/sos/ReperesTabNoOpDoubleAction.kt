/*
 * Stateless callback that takes a latitude and longitude, ignores both and does nothing.
 */
package fr.quatania.sos

internal object ReperesTabNoOpDoubleAction : (Double, Double) -> Unit {
    override fun invoke(latitude: Double, longitude: Double) = Unit
}
