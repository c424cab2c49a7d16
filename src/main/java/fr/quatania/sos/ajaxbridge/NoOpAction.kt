/*
 * A function object that does nothing when invoked and returns Unit.
 */
package fr.quatania.sos.ajaxbridge

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
