/*
 * Callable that takes no arguments and has no effect when invoked.
 */
package fr.quatania.sos

internal object SosHomeTabNoOp {
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke() {
        // No operation.
    }
}
