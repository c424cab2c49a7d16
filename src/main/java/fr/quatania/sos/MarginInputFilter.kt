package fr.quatania.sos

import androidx.compose.runtime.MutableState

// Keeps only digits, at most three of them.
internal class MarginInputFilter(
    private val margin: MutableState<String>,
) : (String) -> Unit {
    /**
     * The 1 to 120 clamp is applied later, when the escort starts.
     */
    override operator fun invoke(value: String) {
        margin.value = value.filter { it.isDigit() }.take(3)
    }
}
