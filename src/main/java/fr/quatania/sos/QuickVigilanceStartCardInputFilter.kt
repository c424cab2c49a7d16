/*
 * Text-change callback that keeps the first four digits of each new text, so "1a2345" becomes
 * "1234".
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardInputFilter(
    private val input: MutableState<String>
) : (String) -> Unit {

    override fun invoke(it: String) {
        (input).value = it.filter(Char::isDigit).take(4)
    }
}
