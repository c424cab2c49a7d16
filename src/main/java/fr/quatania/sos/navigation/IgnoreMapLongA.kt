/*
 * A callback for Long values that does nothing with its argument.
 */
package fr.quatania.sos.navigation

private object IgnoreMapLongA : (Long) -> Unit {
    override fun invoke(it: Long) { }
}
