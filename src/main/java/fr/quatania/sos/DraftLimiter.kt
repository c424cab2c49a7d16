/*
 * Cuts any incoming draft to its first 500 characters before forwarding it.
 */
package fr.quatania.sos

internal class DraftLimiter(private val onDraftChange: (String) -> Unit) : (String) -> Unit {
    override fun invoke(text: String) = onDraftChange(text.take(500))
}
