/*
 * Shows the escort navigation screen as full-screen dialog content. A composable function object
 * holds a snapshot of the navigation values. It sizes itself to the activity's visible area and
 * stretches its hosting dialog window over the whole screen, including the display cutout. It then
 * passes every value on to EscortNavigationBoxContent. The fullScreen, threeD, data and recenter
 * fields are mutable holders, so the inner content can write back to them. The other fields are
 * fixed at construction. A back press only sets fullScreen to false.
 */
package fr.quatania.sos.navigation

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * The instance is itself a composable lambda, so it can be passed wherever dialog content is
 * expected. Its plain values cannot change, so new values need a new instance.
 */
private class EscortNavigationDialogContent(
    private val activityView: View,
    private val fullScreen: MutableState<Boolean>,
    private val scale: Float,
    private val completionInProgress: Boolean,
    private val vigilance: Boolean,
    private val position: NavPoint?,
    private val destination: NavPoint?,
    private val progress: NavProgress?,
    private val gpsAvailable: Boolean,
    private val visible: Boolean,
    private val heading: String,
    private val instruction: String,
    private val arrow: ImageVector,
    private val status: String,
    private val distance: String,
    private val remaining: String,
    private val safetyMarginMinutes: Int,
    private val threeD: MutableState<Boolean>,
    private val data: MutableState<EscortNavigationData?>,
    private val recenter: MutableIntState,
    private val onPanic: () -> Unit,
    private val onFinish: () -> Unit,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // The dialog window is reachable only when the current view's parent is a
        // DialogWindowProvider. Otherwise this is null and the window setup below is skipped.
        val providerWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        val decorView = activityView.rootView
        // Insets are read from the activity view rather than the dialog, so the size matches the
        // area the activity itself leaves free.
        val insets = ViewCompat.getRootWindowInsets(activityView)
            ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val density = LocalDensity.current
        val screenConfig = LocalConfiguration.current
        // Visible size of the activity root minus system bars and cutout, falling back to the configuration size
        val fullWidthDp = if (decorView.width > 0) {
            with(density) {
                (decorView.width - (insets?.left ?: 0) - (insets?.right ?: 0)).coerceAtLeast(1).toDp()
            }
        } else {
            // The view width is 0 before its first layout, so the configuration width is used
            // until real measurements exist.
            screenConfig.screenWidthDp.dp
        }
        val fullHeightDp = if (decorView.height > 0) {
            with(density) {
                (decorView.height - (insets?.top ?: 0) - (insets?.bottom ?: 0)).coerceAtLeast(1).toDp()
            }
        } else {
            screenConfig.screenHeightDp.dp
        }
        // SideEffect runs after every successful composition, so the window layout, flags and
        // cutout mode are applied again on each recomposition.
        SideEffect {
            providerWindow?.let { win ->
                win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                @Suppress("DEPRECATION")
                win.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                )
                // The cutout mode attribute exists only from API 28; the attributes are set back so
                // the window applies it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    win.attributes = win.attributes.apply {
                        layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    }
                }
            }
        }
        // The lambda is keyed on the holder, so the same lambda survives recompositions unless a
        // different holder is passed in.
        val backAction = remember(fullScreen) { { fullScreen.value = false } }
        BackHandler(onBack = backAction)
        // The 10 dp padding sits inside the background, so the inner content gets 20 dp less than
        // the computed width and height.
        BoxWithConstraints(
            modifier = Modifier
                .width(fullWidthDp)
                .height(fullHeightDp)
                .background(Night)
                .padding(10.dp),
        ) {
            EscortNavigationBoxContent(
                scale = scale,
                completionInProgress = completionInProgress,
                vigilance = vigilance,
                position = position,
                destination = destination,
                progress = progress,
                gpsAvailable = gpsAvailable,
                visible = visible,
                heading = heading,
                instruction = instruction,
                arrow = arrow,
                status = status,
                distance = distance,
                remaining = remaining,
                safetyMarginMinutes = safetyMarginMinutes,
                threeDState = threeD,
                fullScreenState = fullScreen,
                dataState = data,
                recenterState = recenter,
                onPanic = onPanic,
                onFinish = onFinish,
            )
        }
    }
}
