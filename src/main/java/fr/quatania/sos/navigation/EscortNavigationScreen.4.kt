package fr.quatania.sos.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.quatania.sos.AppInk

// Clips to a shape rounded only at the top corners.
private fun Modifier.clipToBoundsCompat(): Modifier =
    this.then(Modifier.clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)))

@Composable
private fun MapControl(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    controlSize: Dp = 44.dp,
    content: @Composable () -> Unit,
) {
    // The caller's modifier comes first and the fixed square size is chained after it. The
    // description is set on the clickable Surface so the whole tap target carries the label.
    Surface(
        onClick = onClick,
        modifier = modifier.size(controlSize).semanticsDescription(description),
        shape = RoundedCornerShape(12.dp),
        color = Panel,
        border = BorderStroke(1.dp, Soft.copy(alpha = 0.45f)),
    ) {
        // Fills the fixed-size Surface so content of any size is centered within it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
    }
}

private fun Modifier.semanticsDescription(value: String): Modifier =
    semantics { contentDescription = value }

@Composable
private fun MapMetric(value: String, label: String, modifier: Modifier) {
    // Value sits above its label, both centered under each other.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = AppInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        // Smaller and in Soft so the value stays the dominant line.
        Text(label, color = Soft, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}
