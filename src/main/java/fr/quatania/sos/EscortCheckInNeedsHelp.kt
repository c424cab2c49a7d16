package fr.quatania.sos

internal class EscortCheckInNeedsHelp(
    private val onResponse: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Sends true for an unsafe check-in; EscortCheckInAllWell sends false.
        onResponse(true)
    }
}
