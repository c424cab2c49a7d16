package fr.quatania.sos.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.appInk
import fr.quatania.sos.appearanceColor
import fr.quatania.sos.lightSubtle
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Card for one safety action. The danger flag switches both the container color and the title
 * color to the accent. The horizontal flag chooses between an icon-beside-text row and a centered,
 * stacked column.
 */
@Composable
private fun SafetyAction(
    title: String,
    subtitle: String,
    icon: ImageVector,
    color: Color,
    danger: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    horizontal: Boolean = true
) = Card(
    onClick = onClick,
    enabled = enabled,
    modifier = modifier.heightIn(min = 78.dp),
    shape = RoundedCornerShape(17.dp),
    border = BorderStroke(1.dp, color.copy(alpha = .8f)),
    colors = CardDefaults.cardColors(
        containerColor = if (danger) appearanceColor(Color(0xFF2B0C18), Color(0xFFFFE7EB)) else appearanceColor(Color(0xFF151E2E), lightSubtle)
    )
) {
    if (horizontal) Row(
        Modifier
            .fillMaxWidth()
            .padding(10.dp),
        Arrangement.spacedBy(9.dp),
        Alignment.CenterVertically
    ) {
        // The icon has no content description because the title text beside it carries the
        // meaning.
        Icon(icon, null, Modifier.size(25.dp), tint = color)
        // Weight makes the text take the width left after the icon, so long titles wrap instead of
        // pushing the icon out.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (danger) color else appInk,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = soft, fontSize = 10.sp, lineHeight = 14.sp)
        }
    } else Column(
        Modifier
            .fillMaxWidth()
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Icon(icon, null, Modifier.size(25.dp), tint = color)
        Text(
            title,
            color = if (danger) color else appInk,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Text(subtitle, color = soft, fontSize = 10.sp, lineHeight = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Below 1 km the raw value is rounded to whole meters, so 999.6 shows as "1000 m". From 1 km up,
 * Locale.FRANCE gives a comma decimal: 1234.0 becomes "1,2 km".
 */
fun formatDistance(meters: Double): String = when {
    // Negative input is clamped, so -5.0 shows as "0 m".
    meters < 1_000 -> "${meters.coerceAtLeast(0.0).roundToInt()} m"
    else -> String.format(Locale.FRANCE, "%.1f km", meters / 1_000)
}
