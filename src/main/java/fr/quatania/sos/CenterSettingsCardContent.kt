/*
 * Draws the centre status row inside a settings card: a building icon, a title and a subtitle
 * whose wording and colour follow the two connection flags, and a trailing check mark. A verified
 * connection takes precedence over network state, so the subtitle goes through three cases:
 * verified, network only, then offline.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Centre status row: icon, connection labels and a check mark once connected. */
@Composable
internal fun ColumnScope.CenterSettingsCardContent(
    verifiedConnected: Boolean,
    networkConnected: Boolean
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Business, null, Modifier.size(28.dp), tint = appearanceColor(Color(0xFFB8C0CB), LightMuted))
        Spacer(Modifier.width(14.dp))
        // Weight 1f makes the text column fill the width left beside the icons, which pushes the
        // check mark to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Centre " + if (verifiedConnected) "connecté" else "à vérifier", color = AppInk, fontWeight = FontWeight.Bold)
            // For example, verified false with network true gives "Test requis" in helpOrange, and
            // both false gives "Réseau indisponible" in sosRed.
            Text(
                if (verifiedConnected) "Connecté" else if (networkConnected) "Test requis" else "Réseau indisponible",
                color = if (verifiedConnected) liveGreen else if (networkConnected) helpOrange else sosRed,
                fontSize = 12.sp
            )
        }
        // Without a verified connection the row has no trailing icon.
        if (verifiedConnected) {
            Icon(Icons.Default.CheckCircle, null, tint = liveGreen)
        }
    }
}
