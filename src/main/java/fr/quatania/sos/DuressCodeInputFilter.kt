package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class DuressCodeInputFilter(
    private val duressCode: MutableState<String>,
) : (String) -> Unit {
    // Keeps digits only, at most 8 of them.
    override fun invoke(value: String) {
        // For example, "9-87 65 4321" becomes "98765432". Filtering runs first, then the cut to 8
        // digits.
        duressCode.value = value.filter { char -> char.isDigit() }.take(8)
    }
}
