/*
 * Builds a row of five status chips for network, GPS, Bluetooth button, battery and center link
 * from values captured at construction. The row scope is passed in by the caller, so the chips are
 * laid out inside that caller's row. Each chip gets a display string and a healthy flag, and
 * OperationalStatusItem picks its tint from that flag. The values are plain fields and not
 * observed state, so updated readings need a new instance.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class OperationalSystemsPanelContent(
    private val networkConnected: Boolean,
    private val accuracy: Float?,
    private val gpsAvailable: Boolean,
    private val bluButtonDetected: Boolean,
    private val bluButtonAddress: String?,
    private val battery: Int?,
    private val centerConnected: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        rowScope.OperationalStatusItem(
            Icons.Default.Wifi,
            "Réseau",
            if (networkConnected) "OK" else "--",
            networkConnected,
        )
        // Accuracy is truncated, not rounded, so 12.7 shows as "12 m". The chip counts as healthy
        // only when GPS is available and an accuracy reading exists; with accuracy null it shows
        // "--" and is not healthy, whatever gpsAvailable says.
        rowScope.OperationalStatusItem(
            Icons.Default.LocationOn,
            "GPS",
            accuracy?.let { "${it.toInt()} m" } ?: "--",
            gpsAvailable && accuracy != null,
        )
        // Three outcomes: detected gives "OK" and healthy; not detected but with a known address
        // gives "Lié", still not healthy; neither gives "--".
        rowScope.OperationalStatusItem(
            Icons.Default.Bluetooth,
            "BT",
            if (bluButtonDetected) "OK" else if (bluButtonAddress != null) "Lié" else "--",
            bluButtonDetected,
        )
        // The threshold is inclusive: 20 shows "20%" and is healthy, 19 shows "19%" and is not,
        // and null shows "--" and is not.
        rowScope.OperationalStatusItem(
            Icons.Default.CheckCircle,
            "Batt.",
            battery?.let { "$it%" } ?: "--",
            battery != null && battery >= 20,
        )
        rowScope.OperationalStatusItem(
            Icons.Default.Shield,
            "Centre",
            if (centerConnected) "OK" else "--",
            centerConnected,
        )
    }
}

/** One status chip of the panel: icon, label and value, green when the system is healthy. */
@Composable
internal fun RowScope.OperationalStatusItem(
    icon: ImageVector,
    label: String,
    value: String,
    ok: Boolean,
) {
    // The healthy flag only changes the tint, which is shared by the icon and the value text; the
    // label keeps AppInk in both states.
    val tint = if (ok) Color(0xFF2FBF71) else TextSoft
    // Weight 1f on every chip splits the row's width equally, so five chips each take a fifth.
    Column(
        modifier = Modifier.weight(1f).padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = tint)
        Text(label, style = MaterialTheme.typography.labelSmall, color = AppInk)
        Text(value, style = MaterialTheme.typography.labelMedium, color = tint)
    }
}
