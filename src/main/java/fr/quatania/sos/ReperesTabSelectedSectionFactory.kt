/*
 * Factory that returns a new MutableIntState starting at 0 on each call.
 */
package fr.quatania.sos

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object ReperesTabSelectedSectionFactory : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
