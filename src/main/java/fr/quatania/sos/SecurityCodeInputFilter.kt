package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SecurityCodeInputFilter(
    private val securityCode: MutableState<String>,
) : (String) -> Unit {
    // Keeps digits only, at most 8 of them.
    override fun invoke(value: String) {
        // For example, "12a34 5678 9" becomes "12345678". Non-digits are removed before the cut to
        // 8, and isDigit also accepts non-ASCII digits.
        securityCode.value = value.filter { char -> char.isDigit() }.take(8)
    }
}
