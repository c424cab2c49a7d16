/*
 * Renders the live escort screen. A load loop refreshes the session's navigation data every 30
 * seconds while the screen is visible and resumed. That data and the GPS position produce a
 * progress value, and the guidance title, hint, icon, status line, distance and arrival time all
 * come from it. NavigationMapCard shows those values over the map both inline and inside a
 * full-screen dialog, and this screen owns the 3D, recentre and full-screen state that both copies
 * read. EscortFullScreenContent hides the system bars and requests landscape while it is composed,
 * then restores both when it leaves.
 */
package fr.quatania.sos.navigation

import android.content.pm.ActivityInfo
import android.os.SystemClock
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShieldMoon
import androidx.compose.material.icons.filled.TurnLeft
import androidx.compose.material.icons.filled.TurnRight
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import fr.quatania.sos.AppInk
import fr.quatania.sos.LightAmber
import fr.quatania.sos.LightCanvas
import fr.quatania.sos.LightCard
import fr.quatania.sos.LightGreen
import fr.quatania.sos.LightMuted
import fr.quatania.sos.LightRed
import fr.quatania.sos.LightSubtle
import fr.quatania.sos.LightViolet
import fr.quatania.sos.appearanceColor
import java.time.Duration
import java.time.Instant
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// Themed palette for the escort navigation screen: dark value first, light counterpart second.
internal val Night
    @Composable get() = appearanceColor(Color(0xFF080C1B), LightCanvas)

internal val Panel
    @Composable get() = appearanceColor(Color(0xF2131C2C), LightCard)

internal val Purple
    @Composable get() = appearanceColor(Color(0xFF9684FF), LightViolet)

internal val Soft
    @Composable get() = appearanceColor(Color(0xFFB8C2D2), LightMuted)

internal val Green
    @Composable get() = appearanceColor(Color(0xFF20D66B), LightGreen)

internal val Red
    @Composable get() = appearanceColor(Color(0xFFFF3B52), LightRed)

internal val Amber
    @Composable get() = appearanceColor(Color(0xFFFFC247), LightAmber)

/**
 * The caller supplies position, timing, risk and connectivity on every recomposition; this
 * composable keeps only the loaded navigation data and the view toggles. nowMillis is an input
 * rather than a clock read, so the arrival time changes only when the caller passes a new value. A
 * null loader means nothing is fetched and navigationData stays null.
 */
@Composable
fun EscortNavigationScreen(
    sessionId: String,
    destinationType: String?,
    destinationLabel: String,
    destination: NavPoint?,
    estimatedArrivalAt: String?,
    distanceMeters: Int,
    safetyMarginMinutes: Int,
    riskScore: Int,
    riskLevel: String,
    nowMillis: Long,
    connectivityLost: Boolean,
    centerConnected: Boolean,
    completionInProgress: Boolean,
    position: NavPoint?,
    gpsAvailable: Boolean,
    visible: Boolean,
    loader: (suspend (String) -> EscortNavigationData)?,
    showChat: Boolean,
    onChat: () -> Unit,
    onPanic: () -> Unit,
    onFinish: () -> Unit,
) {
    // Vigilance sessions have no destination: this flag hides the destination marker, shows "GPS"
    // and "Actif" in place of distance and timing, and skips the missing-route warning.
    val isVigilance = destinationType == "VIGILANCE"
    // Keyed on sessionId so switching sessions drops the previous route, failure flag and
    // timestamp instead of showing another session's data.
    var navigationData by remember(sessionId) { mutableStateOf<EscortNavigationData?>(null) }
    var loadFailed by remember(sessionId) { mutableStateOf(false) }
    // Holds SystemClock.elapsedRealtime of the last successful load; 0 means no load has succeeded
    // yet, which keeps the age check in routeStale off until one does.
    var loadedAt by remember(sessionId) { mutableStateOf(0L) }
    // Read through rememberUpdatedState so the running loop picks up a new loader lambda without
    // restarting; only sessionId, visibility or the lifecycle owner restart the effect.
    val currentLoader by rememberUpdatedState(loader)
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    // A change of session or visibility cancels the previous loop; when not visible the new effect
    // body does nothing.
    LaunchedEffect(sessionId, visible, lifecycleOwner) {
        // repeatOnLifecycle runs the loop only while RESUMED, cancels it on pause and starts it
        // again from the top on resume, so returning to the screen reloads at once instead of
        // waiting out the remaining delay.
        if (visible && currentLoader != null) lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // If the loader has become null the loop ends, and at the next resume it ends
                // again immediately for the same reason.
                val load = currentLoader ?: break
                try {
                    // A success replaces the data and clears the failure flag; a failure keeps the
                    // last good navigationData on screen and only sets loadFailed.
                    navigationData = load(sessionId)
                    loadFailed = false
                    loadedAt = SystemClock.elapsedRealtime()
                } catch (ce: CancellationException) {
                    // Cancellation must propagate: catching it with the generic handler below
                    // would record a pause or session change as a failed load.
                    throw ce
                } catch (_: Exception) {
                    loadFailed = true
                }
                // The 30 s wait follows every attempt, successful or not, so a slow load pushes
                // the next one back by its own duration. The 90 s threshold in routeStale
                // therefore spans about three periods.
                delay(30_000)
            }
        }
    }
    // No data yields an empty route; RouteGeometry is rebuilt only when the route value changes,
    // not on every position update.
    val route = navigationData?.route.orEmpty()
    val geometry = remember(route) { RouteGeometry(route) }

    // rememberSaveable keeps full-screen and 3D state across configuration changes, such as an
    // activity recreation after the orientation change that full screen requests. It is keyed on
    // sessionId, so a new session starts flat and inline.
    var fullScreen by rememberSaveable(sessionId) { mutableStateOf(false) }
    var threeD by rememberSaveable(sessionId) { mutableStateOf(false) }
    // Each recentre tap increments this counter, and the new value reaches NavigationMap in both
    // the inline and the full-screen card.
    var recentreToken by remember { mutableIntStateOf(0) }
    // The route is stale after a failed refresh or 90 s without an update.
    val routeStale = navigationData != null &&
        (loadFailed || loadedAt > 0L && SystemClock.elapsedRealtime() - loadedAt > 90_000L)
    // Progress is computed only for a position that passes valid(); otherwise it is null and
    // guidance falls back to the destination label.
    val progress = remember(geometry, position) { position?.takeIf { it.valid() }?.let(geometry::progress) }
    // The first matching case wins, so the order is a priority. For example, with no valid
    // position the GPS wait message hides a simultaneous offline or load failure. Null means no
    // warning, and the banner then receives warning = false.
    val statusMessage = when {
        position?.valid() != true -> "En attente d’une position GPS"
        // Reached only with a valid position, so a stale fix still produces progress while this
        // text says it is frozen.
        !gpsAvailable -> "GPS ancien · position figée"
        connectivityLost -> "Hors connexion · dernière carte"
        routeStale -> "Données anciennes · reconnexion"
        // Reached only when routeStale is false. Because routeStale is true whenever data exists
        // and loadFailed is set, this case means no data has ever arrived.
        loadFailed -> "Itinéraire et zones indisponibles"
        navigationData == null -> "Chargement de l’itinéraire…"
        !isVigilance && route.isEmpty() -> "Tracé indisponible"
        // Partial zones is the lowest-priority warning, shown only when none of the cases above
        // apply.
        navigationData?.zonesTruncated == true -> "Zones proches · affichage partiel"
        else -> null
    }
    // Example outside vigilance with GPS available: offRoute 20, remaining 500 and turnDistance
    // 120 give "Dans 120 m"; remaining 25 gives "Destination à proximité" whatever the turn.
    val maneuverTitle = when {
        isVigilance -> "Vigilance active"
        !gpsAvailable -> "En attente du GPS"
        // The off-route test comes before the null and proximity checks, so a deviation above 80
        // overrides "Destination à proximité".
        progress?.offRoute?.let { it > 80 } == true -> "Vous êtes hors du tracé"
        progress == null -> "Destination"
        progress.remaining < 30 -> "Destination à proximité"
        progress.turnDistance != null -> "Dans ${formatDistance(progress.turnDistance)}"
        else -> "Suivez l’itinéraire"
    }
    // The hint uses the same 80 threshold as the title, so title and hint switch to the off-route
    // pair together. Only the turn values "right" and "left" get their own text; any other value
    // shows the destination label.
    val maneuverHint = when {
        isVigilance -> "Surveillance sans destination"
        progress == null || !gpsAvailable || progress.offRoute > 80 -> destinationLabel
        progress.turn == "right" -> "Virage à droite"
        progress.turn == "left" -> "Virage à gauche"
        else -> destinationLabel
    }
    // The icon follows the same order as the title, except that gpsAvailable is not consulted
    // here.
    val maneuverIcon = when {
        isVigilance -> Icons.Filled.Shield
        progress?.offRoute?.let { it > 80 } == true -> Icons.Filled.Route
        progress?.turn == "right" -> Icons.Filled.TurnRight
        progress?.turn == "left" -> Icons.Filled.TurnLeft
        else -> Icons.Filled.Navigation
    }
    // Vigilance shows the literal "GPS" in place of a distance; with no progress the placeholder
    // "—" is shown.
    val remainingDistance = if (isVigilance) "GPS" else progress?.let { formatDistance(it.remaining) } ?: "—"
    // The result is rounded up to whole minutes: 61 s ahead gives (61 + 59) / 60 = 2 min, 60 s
    // gives 1 min, and a time already passed is clamped to 0 and shows "0 min". A null or
    // unparseable estimatedArrivalAt throws inside runCatching and yields "—". It is recomputed
    // only when the timestamp or nowMillis changes.
    val eta =
        remember(
            estimatedArrivalAt,
            nowMillis,
        ) {
            runCatching {
                val seconds =
                    Duration.between(
                        Instant.ofEpochMilli(nowMillis),
                        Instant.parse(estimatedArrivalAt),
                    ).seconds.coerceAtLeast(0)
                "${(seconds + 59) / 60} min"
            }.getOrDefault("—")
        }
    // English and French level names map to the same tier, and an unknown level falls to the
    // normal tier with Purple. The grouping must match riskText below so that colour and label
    // agree.
    val riskColor =
        when (riskLevel) {
            "CRITICAL", "CRITIQUE" -> Red
            "HIGH", "SURVEILLANCE_RENFORCEE" -> Color(0xFFFF973D)
            "ELEVATED", "VIGILANCE" -> Amber
            else -> Purple
        }
    val riskText =
        when (riskLevel) {
            "CRITICAL", "CRITIQUE" -> "Risque critique"
            "HIGH", "SURVEILLANCE_RENFORCEE" -> "Surveillance renforcée"
            "ELEVATED", "VIGILANCE" -> "Vigilance"
            else -> "Risque normal"
        }
    // BoxWithConstraints exposes the available size, from which the map height and the compact
    // action layout are chosen.
    BoxWithConstraints(Modifier.fillMaxSize().background(Night)) {
        val fontScale = LocalDensity.current.fontScale
        // Below 360 dp width, both safety actions put the icon above the text.
        val compact = maxWidth < 360.dp
        val reserved = if (showChat) 310.dp else 250.dp
        // The map gets the height left after space reserved for the rest of the column, minus 120
        // dp per unit of font scale above 1, clamped to 260–540 dp. Example: 800 dp tall, no chat,
        // font scale 1.3 gives 800 − 250 − 36 = 514 dp; 500 dp tall gives 250, which is raised to
        // 260.
        val mapTarget = (maxHeight - reserved - ((fontScale - 1f).coerceAtLeast(0f) * 120f).dp).coerceIn(260.dp, 540.dp)
        // Vertical scroll keeps the actions reachable when the map minimum and large fonts exceed
        // the screen height.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (isVigilance) "VIGILANCE ACTIVE" else "ESCORTE EN COURS",
                    color = Purple,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.2.sp,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    if (isVigilance) "Surveillance sans destination" else "Trajet surveillé en temps réel",
                    color = Soft,
                    fontSize = 13.sp,
                )
            }
            // Only one map card is composed at a time: in full screen the inline card is removed
            // and the dialog hosts its own.
            if (!fullScreen) {
                NavigationMapCard(
                    Modifier.fillMaxWidth().height(mapTarget),
                    navigationData,
                    position,
                    destination.takeIf { !isVigilance },
                    progress,
                    gpsAvailable,
                    visible,
                    threeD,
                    recentreToken,
                    maneuverTitle,
                    maneuverHint,
                    maneuverIcon,
                    statusMessage,
                    remainingDistance,
                    if (isVigilance) "Actif" else eta,
                    if (isVigilance) "Actif" else "$safetyMarginMinutes min",
                    onToggle3D = { threeD = !threeD },
                    onRecentre = { recentreToken++ },
                    onFullScreen = { fullScreen = !fullScreen },
                    fullScreenMode = false,
                )
            } else {
                // A blank spacer of the same height keeps the risk line and the actions in place
                // behind the dialog.
                Spacer(Modifier.fillMaxWidth().height(mapTarget))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Filled.Shield, null, Modifier.size(21.dp), riskColor)
                // Negative scores are shown as 0.
                Text(
                    "$riskText · ${riskScore.coerceAtLeast(0)}",
                    color = AppInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // The dot colour and the text both follow centerConnected.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (centerConnected) Green else Red))
                Text(
                    if (centerConnected) "Centre connecté · Surveillance 24h/24" else "Centre indisponible · Reconnexion",
                    Modifier.weight(1f, fill = false),
                    color = Soft,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // IntrinsicSize.Min, together with fillMaxHeight on each child, makes both action
            // cards as tall as the taller one, so a wrapped label on one side does not leave them
            // uneven.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Panic passes danger = true, which tints its title and uses the danger
                // background. Both actions use the horizontal layout only when the width is not
                // compact and the font scale is at most 1.15.
                SafetyAction(
                    "BESOIN D’AIDE",
                    "Alerte immédiate",
                    Icons.Filled.Warning,
                    Red,
                    true,
                    onPanic,
                    Modifier.weight(1f).fillMaxHeight(),
                    horizontal = !compact && fontScale <= 1.15f,
                )
                // While completion is in progress the label changes and the card is disabled, so
                // onFinish cannot be triggered again from this button.
                SafetyAction(
                    if (completionInProgress) "VALIDATION…" else if (isVigilance) "JE SUIS EN SÉCURITÉ" else "TERMINER L’ESCORTE",
                    "Code de sécurité",
                    Icons.Filled.Lock,
                    appearanceColor(Color(0xFFACB8CD), LightMuted),
                    false,
                    onFinish,
                    Modifier.weight(1f).fillMaxHeight(),
                    enabled = !completionInProgress,
                    horizontal = !compact && fontScale <= 1.15f,
                )
            }
            // The chat card is composed only when showChat is true, which is also why the space
            // reserved above the map is 60 dp larger in that case.
            if (showChat) {
                Card(
                    onClick = onChat,
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(15.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = appearanceColor(Color(0xFF1B273A), LightSubtle),
                        ),
                    border = BorderStroke(1.dp, Soft.copy(alpha = .35f)),
                ) {}
            }
            Spacer(Modifier.height(2.dp))
        }

        // The dialog is its own window. Dismissing it, for example with back, sets fullScreen to
        // false, which removes EscortFullScreenContent and runs its cleanup.
        if (fullScreen) {
            // usePlatformDefaultWidth = false lets the content span the full window width instead
            // of the platform dialog width.
            Dialog(
                onDismissRequest = { fullScreen = false },
                properties =
                    DialogProperties(
                        usePlatformDefaultWidth = false,
                        decorFitsSystemWindows = true,
                    ),
            ) {
                // The view captured before entering the dialog is passed, so the activity and its
                // window are looked up from the screen's own view.
                EscortFullScreenContent(
                    view = view,
                    fullScreen = fullScreen,
                    fontScale = fontScale,
                    completionInProgress = completionInProgress,
                    vigilance = isVigilance,
                    position = position,
                    destination = destination,
                    progress = progress,
                    gpsAvailable = gpsAvailable,
                    visible = visible,
                    title = maneuverTitle,
                    hint = maneuverHint,
                    icon = maneuverIcon,
                    status = statusMessage,
                    distance = remainingDistance,
                    eta = eta,
                    safetyMarginMinutes = safetyMarginMinutes,
                    activeThreeD = threeD,
                    navigationData = navigationData,
                    recentreToken = recentreToken,
                    onPanic = onPanic,
                    onFinish = onFinish,
                )
            }
        }
    }
}

/**
 * Stacks a guidance banner on top, the map with its controls in the middle taking the remaining
 * height, and a metrics strip at the bottom. The controls' layout depends on the height the map
 * receives, so the same card serves the inline and full-screen views; fullScreenMode only removes
 * the full-screen button. Every action is a callback, and the card holds no state of its own.
 */
@Composable
internal fun NavigationMapCard(
    modifier: Modifier,
    data: EscortNavigationData?,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    lifecycleActive: Boolean,
    threeD: Boolean,
    recentreToken: Int,
    title: String,
    hint: String,
    icon: ImageVector,
    status: String?,
    distance: String,
    eta: String,
    safetyMarginMinutes: String,
    onToggle3D: () -> Unit,
    onRecentre: () -> Unit,
    onFullScreen: () -> Unit,
    fullScreenMode: Boolean,
) {
    Card(
        modifier,
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = appearanceColor(Color(0xFF201F31), LightCard)),
        border = BorderStroke(1.dp, Purple.copy(alpha = .62f)),
    ) {
        Column {
            // The banner receives only a warning flag; status is used for nothing else in this
            // card.
            NavigationGuidanceBanner(
                title = title,
                hint = hint,
                icon = icon,
                warning = status != null,
                modifier = Modifier.fillMaxWidth().padding(17.dp),
            )
            // weight(1f) gives the map all the height left after the banner and the metrics strip,
            // and this box's maxHeight selects the control layout.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                NavigationMap(
                    data = data,
                    position = position,
                    destination = destination,
                    progress = progress,
                    gpsAvailable = gpsAvailable,
                    lifecycleActive = lifecycleActive,
                    threeD = threeD,
                    recentreToken = recentreToken,
                )
                // Maps under 390 dp tall get small round buttons in the corners; taller maps get a
                // summary panel at top left and stacked 50 dp buttons at top right.
                if (maxHeight < 390.dp) {
                    IconButton(
                        onToggle3D,
                        Modifier.align(Alignment.BottomStart).padding(15.dp).size(44.dp).clip(CircleShape).background(Color(0xFF2E49A0)),
                    ) {
                        Icon(
                            Icons.Filled.ViewInAr,
                            if (threeD) "Mettre la carte à plat" else "Activer la navigation 3D",
                            tint = Color.White,
                            modifier = Modifier.size(25.dp),
                        )
                    }
                    IconButton(
                        onRecentre,
                        Modifier.align(Alignment.BottomEnd).padding(15.dp).size(44.dp).clip(CircleShape).background(Color(0xFF0F8276)),
                    ) {
                        Icon(
                            Icons.Filled.MyLocation,
                            contentDescription = "Recentrer la carte sur le GPS",
                            tint = Color.White,
                            modifier = Modifier.size(25.dp),
                        )
                    }
                    // The full-screen button is left out when the card is already inside the
                    // full-screen dialog.
                    if (!fullScreenMode) {
                        IconButton(
                            onFullScreen,
                            Modifier.align(Alignment.TopStart).padding(15.dp).size(46.dp).clip(CircleShape).background(Purple),
                        ) {
                            Icon(
                                Icons.Filled.Fullscreen,
                                contentDescription = "Agrandir la carte en plein écran",
                                tint = Color.White,
                                modifier = Modifier.size(29.dp),
                            )
                        }
                    }
                } else {
                    Card(
                        Modifier.align(Alignment.TopStart).padding(12.dp),
                        border = BorderStroke(1.dp, Purple.copy(alpha = .36f)),
                        colors = CardDefaults.cardColors(containerColor = Panel),
                    ) {
                        Row(
                            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Column {
                                // distance arrives preformatted by the caller, for example "1,2 km
                                // restant"; in vigilance it reads "GPS restant".
                                Text("$distance restant", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(3.dp))
                                Text("Arrivée à", color = Soft, fontSize = 11.sp)
                                Text(
                                    eta,
                                    color = Color.White,
                                    fontSize = 12.sp,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    Icons.Filled.ShieldMoon,
                                    null,
                                    Modifier.size(24.dp),
                                    tint = Purple,
                                )
                                Text(
                                    "marge",
                                    color = Soft,
                                    fontSize = 9.sp,
                                )
                                // The margin also arrives formatted, as "N min" or "Actif" in
                                // vigilance.
                                Text(
                                    safetyMarginMinutes,
                                    color = Color.White,
                                    fontSize = 11.sp,
                                )
                            }
                        }
                    }
                    Column(
                        Modifier.align(Alignment.TopEnd).padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        if (!fullScreenMode) {
                            FilledIconButton(
                                onClick = onFullScreen,
                                modifier = Modifier.size(50.dp),
                                shape = CircleShape,
                                colors =
                                    IconButtonDefaults.filledIconButtonColors(
                                        containerColor = Purple,
                                        contentColor = Color.White,
                                    ),
                            ) {
                                Icon(
                                    Icons.Filled.Fullscreen,
                                    contentDescription = "Agrandir la carte en plein écran",
                                    modifier = Modifier.size(30.dp),
                                )
                            }
                        }
                        FilledIconButton(
                            onClick = onToggle3D,
                            modifier = Modifier.size(50.dp),
                            shape = CircleShape,
                            colors =
                                IconButtonDefaults.filledIconButtonColors(
                                    containerColor = Color(0xFF26252E),
                                    contentColor = Color.White,
                                ),
                        ) {
                            Icon(Icons.Filled.ViewInAr, "Activer la navigation 3D")
                        }
                        FilledIconButton(
                            onClick = onRecentre,
                            modifier = Modifier.size(50.dp),
                            shape = CircleShape,
                            colors =
                                IconButtonDefaults.filledIconButtonColors(
                                    containerColor = Color(0xFF0F8276),
                                    contentColor = Color.White,
                                ),
                        ) {
                            Icon(
                                Icons.Filled.MyLocation,
                                "Recentrer la carte sur le GPS",
                                Modifier.size(30.dp),
                            )
                        }
                    }
                }
            }
            HorizontalDivider(color = Soft.copy(alpha = .24f))
            BoxWithConstraints(Modifier.fillMaxWidth().background(Color(0xFF1B1A28))) {
                // Under 300 dp width the three metrics use 20 sp instead of 27 sp so the values
                // fit their share of the row.
                val metricSize = if (maxWidth < 300.dp) 20.sp else 27.sp
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    MetricText(
                        "Temps restant",
                        eta,
                        metricSize,
                        Modifier.weight(1f),
                    )
                    MetricText(
                        "Distance restante",
                        distance,
                        metricSize,
                        Modifier.weight(1f),
                    )
                    // The third metric has a slightly larger weight (1.2 against 1) and fixed
                    // text.
                    MetricText("Maintenant", "En route", metricSize, Modifier.weight(1.2f))
                }
            }
        }
    }
}

/**
 * Body of the full-screen dialog. While composed, it turns light bar appearance off, hides the
 * system bars and requests sensor landscape, and it restores all of these when it leaves
 * composition. The map card appears only after an entrance delay, with a finish button at bottom
 * left and a distress button at bottom right overlaid on it.
 */
@Composable
private fun EscortFullScreenContent(
    view: View,
    fullScreen: Boolean,
    fontScale: Float,
    completionInProgress: Boolean,
    vigilance: Boolean,
    position: NavPoint?,
    destination: NavPoint?,
    progress: NavProgress?,
    gpsAvailable: Boolean,
    visible: Boolean,
    title: String,
    hint: String,
    icon: ImageVector,
    status: String?,
    distance: String,
    eta: String,
    safetyMarginMinutes: Int,
    activeThreeD: Boolean,
    navigationData: EscortNavigationData?,
    recentreToken: Int,
    onPanic: () -> Unit,
    onFinish: () -> Unit,
) {
    // Either activity or controller may be null; every later use goes through ?., and the window
    // setup is skipped entirely when either is missing.
    val activity = view.context.findActivity()
    val controller =
        activity
            ?.window
            ?.let { window -> WindowCompat.getInsetsController(window, view) }
    // The orientation is read at composition; it serves both as an effect key and as the value
    // restored on dispose.
    val previousOrientation = activity?.requestedOrientation
    var mapExpanded by remember { mutableStateOf(false) }
    // The map is composed only after the entrance delay. The dialog appears first with a plain
    // background, then the map fills it. Back reaches the dialog's onDismissRequest, which leaves
    // full screen.
    LaunchedEffect(mapExpanded) {
        // Once mapExpanded is true, the relaunched effect returns at once, so the delay runs only
        // once each time this content enters composition.
        if (mapExpanded) return@LaunchedEffect
        delay(ESCORT_FULLSCREEN_ENTRANCE_DELAY_MS)
        mapExpanded = true
    }
    // The previous bar appearance is captured before it is changed, so onDispose can put it back.
    DisposableEffect(controller, activity, previousOrientation) {
        if (controller != null && activity != null) {
            val previousLightStatus = controller.isAppearanceLightStatusBars
            val previousLightNavigation = controller.isAppearanceLightNavigationBars
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            controller.hide(WindowInsetsCompat.Type.systemBars())
            // Hidden bars reappear only temporarily on a swipe from the edge instead of staying
            // shown.
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            onDispose {
                controller.isAppearanceLightStatusBars = previousLightStatus
                controller.isAppearanceLightNavigationBars = previousLightNavigation
                controller.show(WindowInsetsCompat.Type.systemBars())
                // A null orientation falls back to UNSPECIFIED.
                activity.requestedOrientation = previousOrientation
                    ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } else {
            // With no activity or controller there is nothing to restore.
            onDispose {}
        }
    }
    Box(Modifier.fillMaxSize().background(Night)) {
        if (mapExpanded) {
            // lifecycleActive is fullScreen && visible, so the map inside the dialog follows the
            // screen's visibility. The 3D and recentre values come from the outer screen state,
            // and the three control callbacks here are empty.
            NavigationMapCard(
                Modifier.fillMaxSize(),
                navigationData,
                position,
                destination.takeIf { !vigilance },
                progress,
                gpsAvailable,
                fullScreen && visible,
                activeThreeD,
                recentreToken,
                title,
                hint,
                icon,
                status,
                distance,
                if (vigilance) "Actif" else eta,
                if (vigilance) "Actif" else "$safetyMarginMinutes min",
                onToggle3D = {},
                onRecentre = {},
                onFullScreen = {},
                fullScreenMode = true,
            )
        } else {
            // A plain placeholder is shown until the entrance delay elapses.
            Box(Modifier.fillMaxSize().background(Night))
        }
        Row(
            Modifier
                .align(Alignment.BottomStart)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Taps are ignored while completion is in progress; otherwise the bars are shown and
            // the orientation is unlocked before onFinish runs, ahead of the dispose cleanup.
            ExtendedFloatingActionButton(
                onClick = {
                    if (!completionInProgress) {
                        controller?.show(WindowInsetsCompat.Type.systemBars())
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        onFinish()
                    }
                },
                containerColor = Purple,
                contentColor = Color.White,
            ) {
                Icon(Icons.Filled.Lock, null, Modifier.size(25.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    "Régler le code",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Panic has no in-progress guard: each tap restores the bars and the orientation, then
            // calls onPanic.
            SmallFloatingActionButton(
                modifier = Modifier.padding(start = 12.dp),
                onClick = {
                    controller?.show(WindowInsetsCompat.Type.systemBars())
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    onPanic()
                },
                containerColor = Red,
                contentColor = Color.White,
            ) {
                Icon(
                    Icons.Filled.Warning,
                    "Déclencher une alerte d’urgence",
                    Modifier.size(29.dp),
                )
            }
            // Above font scale 1.3 the label shrinks to 10 sp to fit under the button.
            Text(
                "DÉTRESSE",
                Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = if (fontScale > 1.3f) 10.sp else 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Clips to a shape rounded only at the top corners.
private fun Modifier.clipTopCorners(): Modifier =
    this.then(Modifier.clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)))

/**
 * Renders a rounded surface button, 44 dp by default. The description is attached through
 * semantics on the surface, so the content can be an icon without a description of its own.
 */
@Composable
internal fun MapControl(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    controlSize: Dp = 44.dp,
    content: @Composable () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.size(controlSize).semanticsDescription(description),
        shape = RoundedCornerShape(12.dp),
        color = Panel,
        border = BorderStroke(1.dp, Soft.copy(alpha = 0.45f)),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
    }
}

private fun Modifier.semanticsDescription(value: String): Modifier =
    semantics { contentDescription = value }

/**
 * Shows the value above its label, both centred.
 */
@Composable
private fun MapMetric(value: String, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = AppInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text(label, color = Soft, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Card-based action with a minimum height of 78 dp. horizontal chooses between an icon beside two
 * text lines and an icon above centred text. danger tints the title with the accent colour and
 * picks the danger background. enabled is forwarded to the Card, so a disabled action ignores
 * clicks.
 */
@Composable
internal fun SafetyAction(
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
        containerColor = if (danger) appearanceColor(Color(0xFF2B0C18), Color(0xFFFFE7EB)) else appearanceColor(Color(0xFF151E2E), LightSubtle)
    )
) {
    // The text column takes weight(1f), so long titles wrap instead of pushing the icon aside.
    if (horizontal) Row(
        Modifier
            .fillMaxWidth()
            .padding(10.dp),
        Arrangement.spacedBy(9.dp),
        Alignment.CenterVertically
    ) {
        Icon(icon, null, Modifier.size(25.dp), tint = color)
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (danger) color else AppInk,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = Soft, fontSize = 10.sp, lineHeight = 14.sp)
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
            color = if (danger) color else AppInk,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Text(subtitle, color = Soft, fontSize = 10.sp, lineHeight = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Below 1 000 m the value is rounded to whole metres, with negatives clamped to 0: −5 gives "0 m"
 * and 742.4 gives "742 m". From 1 000 m up it is shown in kilometres with one decimal and the
 * French decimal comma: 1 234 gives "1,2 km".
 */
fun formatDistance(meters: Double): String = when {
    meters < 1_000 -> "${meters.coerceAtLeast(0.0).roundToInt()} m"
    else -> String.format(Locale.FRANCE, "%.1f km", meters / 1_000)
}
