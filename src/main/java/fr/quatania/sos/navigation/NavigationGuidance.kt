package fr.quatania.sos.navigation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.AppInk

/** Time the full-screen dialog shows its plain background before the map is composed in it. */
internal const val ESCORT_FULLSCREEN_ENTRANCE_DELAY_MS = 250L

/** The activity behind a context, unwrapping ContextWrappers; null when there is none. */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Next manoeuvre above the map: its icon, the title (distance to the turn or state) and the hint.
 * A warning (a status message is shown) turns the accent amber.
 */
@Composable
internal fun NavigationGuidanceBanner(
    title: String,
    hint: String,
    icon: ImageVector,
    warning: Boolean,
    modifier: Modifier = Modifier,
) {
    val accent = if (warning) Amber else Purple
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(48.dp).clip(CircleShape).background(accent.copy(alpha = .18f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(30.dp), tint = accent)
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = AppInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 2)
            Text(hint, color = Soft, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One metric of the row under the map: the value in large type above its label. */
@Composable
internal fun MetricText(label: String, value: String, size: TextUnit, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Color.White, fontSize = size, fontWeight = FontWeight.ExtraBold, maxLines = 1, textAlign = TextAlign.Center)
        Text(label, color = Soft, fontSize = 12.sp, maxLines = 1, textAlign = TextAlign.Center)
    }
}
