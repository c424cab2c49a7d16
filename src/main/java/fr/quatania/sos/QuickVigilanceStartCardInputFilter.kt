/*
 * Stores edited text in the shared input, keeping only up to four digits.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class QuickVigilanceStartCardInputFilter(
    private val input: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        // Non-digits are dropped before truncating, so "a12b345" becomes "12345" and then "1234".
        input.value = value.filter(Char::isDigit).take(4)
    }
}
