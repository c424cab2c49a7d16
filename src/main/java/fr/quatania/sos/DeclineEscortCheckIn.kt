/*
 * Zero-argument action that reports false to the supplied response callback.
 */
package fr.quatania.sos

internal class DeclineEscortCheckIn(
    private val onResponse: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onResponse(false)
    }
}
