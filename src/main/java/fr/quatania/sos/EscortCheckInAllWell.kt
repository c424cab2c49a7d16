package fr.quatania.sos

internal class EscortCheckInAllWell(
    private val onResponse: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Sends false for a safe check-in; EscortCheckInNeedsHelp sends true.
        onResponse(false)
    }
}
