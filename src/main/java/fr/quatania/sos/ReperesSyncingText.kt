/*
 * Shows a loading message while syncing and a no-saved-safe-zone message otherwise, both in the
 * soft text colour with 14 dp padding.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ReperesSyncingText(
    syncing: Boolean,
) {
    Text(
        text = if (syncing)
            "Chargement des lieux sûrs…"
        else "Aucun lieu sûr enregistré.",
        modifier = Modifier.padding(14.dp),
        color = TextSoft
    )
}
