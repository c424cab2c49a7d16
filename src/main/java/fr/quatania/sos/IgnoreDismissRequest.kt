/*
 * Provides one shared no-argument callback that does nothing when called.
 */
package fr.quatania.sos

/**
 * As an object, every reference shares this single instance.
 */
internal object IgnoreDismissRequest : () -> Unit {
    override fun invoke() = Unit
}
