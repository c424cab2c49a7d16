/*
 * Renders one row for a Bluetooth button advertisement: an icon, the button's name, its address
 * with signal strength in dBm, and an action button. Pressing the action hands the advertisement
 * back through onAssociate. The action is disabled for encrypted advertisements.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.bluetooth.ShellyBluAdvertisement

@Composable internal fun AssociateButtonContent(scope: ColumnScope, button: ShellyBluAdvertisement, associatedAddress: String?, onAssociate: (ShellyBluAdvertisement) -> Unit) {
    with(scope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Bluetooth, null, tint = appearanceColor(Color(0xFFB8C0CB), LightMuted))
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all leftover width, which pushes the action button
            // to the row's end.
            Column(Modifier.weight(1f)) {
                Text(button.name, color = AppInk, fontWeight = FontWeight.Bold)
                Text("${button.address} · ${button.rssi} dBm", color = TextSoft, fontSize = 12.sp)
            }
            // Keyed on onAssociate and button, so the same click lambda is reused across
            // recompositions until either changes.
            val associate = remember(onAssociate, button) { { onAssociate(button) } }
            // The label shows associatedAddress when it is non-null, otherwise the default prompt.
            Button(
                onClick = associate,
                enabled = !button.encrypted,
                colors = ButtonDefaults.buttonColors(containerColor = appearanceColor(Color(0xFF28313A), LightSubtle)),
            ) { Text(associatedAddress ?: "Associer ce bouton") }
        }
    }
}
