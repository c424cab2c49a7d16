/*
 * Sends the draft captured at construction, then clears it by passing an empty string to the draft
 * callback.
 */
package fr.quatania.sos

internal class SendAndClear(
    private val onSend: (String) -> Unit,
    private val draft: String,
    private val onDraftChange: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSend(draft)
        onDraftChange("")
    }
}
