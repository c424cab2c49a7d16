/*
 * Each press drops the last character of the shared code; an empty code stays unchanged.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableState

internal class SafetyCodePadBackspace(
    private val code: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (code.value.isNotEmpty()) code.value = code.value.dropLast(1)
    }
}
