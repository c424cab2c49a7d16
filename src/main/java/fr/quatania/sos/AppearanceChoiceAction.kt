/*
 * Builds a callback that sets the shared Compose appearance state, then saves the choice's enum
 * name under "mode".
 */
package fr.quatania.sos

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal fun appearanceChoiceAction(
    appearancePreferences: SharedPreferences,
    appearance: MutableState<AppAppearance>,
): (AppAppearance) -> Unit = { choice ->
    appearance.value = choice
    appearancePreferences.edit().putString("mode", choice.name).apply()
}
