/*
 * Zero-argument action that reports true to the supplied response callback.
 */
package fr.quatania.sos

internal class AcceptEscortCheckIn(
    private val onResponse: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onResponse(true)
    }
}
