/*
 * Provides the building blocks of the settings lists: a tappable row that opens a page, a
 * read-only status row, a divider inset under the row text, and the status colours these rows
 * share. Each colour is a composable getter that goes through appearanceColor on every read, so
 * the rows follow the current appearance instead of a value fixed once. The default inset of the
 * divider lines up with the text column of the action row.
 */
package fr.quatania.sos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Status colours of the settings rows: connected, to check, unavailable. */
internal val liveGreen: Color
    @Composable get() = appearanceColor(Color(0xFF20D66B), LightGreen)

internal val helpOrange: Color
    @Composable get() = appearanceColor(Color(0xFFFF9F2E), LightAmber)

internal val sosRed: Color
    @Composable get() = appearanceColor(Color(0xFFFF3B52), LightRed)

/**
 * Private because it only serves as the default icon accent of SettingsActionRow, used when the
 * row is neither given an accent nor active.
 */
private val settingsViolet: Color
    @Composable get() = appearanceColor(Color(0xFF9684FF), LightViolet)

/**
 * One row of a settings list that opens a page: icon, title, subtitle and a chevron. An active row
 * is drawn in green, an unhealthy one carries a warning mark; accentColor overrides the icon colour.
 */
@Composable
internal fun SettingsActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    active: Boolean = false,
    healthy: Boolean = true,
    accentColor: Color = Color.Unspecified,
    onClick: () -> Unit,
) {
    // Color.Unspecified is the "not given" sentinel, so an explicit accent wins over the active
    // state: active = true with accentColor set still shows accentColor, not green.
    val accent = when {
        accentColor != Color.Unspecified -> accentColor
        active -> liveGreen
        else -> settingsViolet
    }
    // clickable comes before padding, so the touch area and ripple cover the padded edges of the
    // full-width row too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 36dp rounded tile tinted with the accent at 16% alpha, with the icon in the full
        // accent colour on top.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which pushes the warning mark and
        // chevron to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = AppInk, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = TextSoft, fontSize = 12.sp)
        }
        // The warning carries a content description so screen readers announce the problem; the
        // chevron stays decorative with none.
        if (!healthy) Icon(Icons.Default.Warning, contentDescription = "À vérifier", tint = helpOrange)
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = TextSoft)
    }
}

/** One read-only row: icon, title, description and a granted (green) or missing (orange) mark. */
@Composable
internal fun SettingsStatusRow(
    icon: ImageVector,
    title: String,
    description: String,
    granted: Boolean,
) {
    // Not clickable, and uses 12dp vertical padding against 14dp in the action row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
            // The leading icon uses the same granted rule as the trailing mark, so the colours
            // always agree.
            Icon(icon, contentDescription = null, tint = if (granted) liveGreen else helpOrange)
        }
        Spacer(Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = AppInk, fontWeight = FontWeight.SemiBold)
            Text(description, color = TextSoft, fontSize = 12.sp)
        }
        // One granted flag chooses the icon, its spoken description and its tint together.
        Icon(
            if (granted) Icons.Default.CheckCircle else Icons.Default.Warning,
            contentDescription = if (granted) "Accordée" else "À autoriser",
            tint = if (granted) liveGreen else helpOrange,
        )
    }
}

/** Thin line between two rows, starting under the row text (leadingInset from the left edge). */
@Composable
internal fun SettingsActionDivider(leadingInset: Dp = 64.dp) {
    // The 64dp default is 16 (row padding) + 36 (icon tile) + 12 (spacer), the x position where
    // SettingsActionRow text begins.
    HorizontalDivider(
        modifier = Modifier.padding(start = leadingInset),
        color = appearanceColor(Color(0x22FFFFFF), LightBorder),
    )
}
