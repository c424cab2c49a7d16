/*
 * Draws the escort tab from state passed in by the caller and reports user actions back through
 * callbacks; it keeps only form and display state of its own. While an escort id is set, it shows
 * ActiveEscortCard or, after "Ouvrir la navigation", an EscortNavigationScreen that replaces the
 * whole column. With no id it shows favourites, the destination form and the vigilance card, each
 * ending in onStartEscort with an EscortDraft. A one-second clock drives the remaining-time
 * display; it comes from NowMillisAction when a base URL is known and from the device clock
 * otherwise. The Boolean returned by onCompleteEscort decides whether the code is shown as
 * refused.
 */
package fr.quatania.sos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import fr.quatania.sos.navigation.EscortNavigationData
import fr.quatania.sos.navigation.EscortNavigationScreen
import fr.quatania.sos.navigation.NavPoint
import fr.quatania.sos.navigation.formatDistance
import fr.quatania.sos.network.AddressSuggestion
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * 24-hour "HH:mm" pattern, used by escortHour for every time shown on the card.
 */
private val EscortTabHour = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Escort tab: the destination form with favourites and the vigilance quick start while no escort
 * runs; the live escort card, its navigation screen and the completion code while one runs; the
 * completion summary once it has ended, until dismissed.
 */
@Composable
internal fun QuickEscortTab(
    armed: Boolean,
    escortId: String?,
    destinationType: String?,
    destinationLabel: String?,
    destinationAddress: String?,
    destinationLat: Double?,
    destinationLng: Double?,
    estimatedArrivalAt: String?,
    safetyDeadlineAt: String?,
    distanceMeters: Int,
    safetyMarginMinutes: Int,
    transportMode: String?,
    riskScore: Int,
    riskLevel: String?,
    escortStartedAt: Long,
    completionSummary: EscortCompletionSummary?,
    connectivityLost: Boolean,
    startStage: EscortStartStage?,
    completionInProgress: Boolean,
    latitude: Double?,
    longitude: Double?,
    gpsAvailable: Boolean,
    centerConnected: Boolean,
    buttonAddress: String?,
    buttonLastDetectedAt: Long,
    onStartEscort: (EscortDraft) -> Unit,
    onCompleteEscort: (String) -> Boolean,
    onDismissCompletion: () -> Unit,
    onSearchAddress: suspend (String, Double, Double) -> List<AddressSuggestion>,
    favorites: List<EscortFavoriteAddress>,
    onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    onFavoriteDelete: (String) -> Unit,
    onSosClick: () -> Unit,
    apiBaseUrlProvider: () -> String?,
    isSelected: Boolean,
    onEscortNavigationLoad: suspend (String) -> EscortNavigationData?,
    followNavigationFixes: suspend () -> Unit,
    showChatShortcut: Boolean,
    onChatOpen: () -> Unit,
) {
    // A blank id counts as no escort, so null and a blank string both show the start form.
    val activeId = escortId?.takeIf { it.isNotBlank() }
    // Keyed on activeId, so starting or ending an escort returns to the card view.
    // rememberSaveable keeps the choice across rotation.
    var navigationOpen by rememberSaveable(activeId) { mutableStateOf(false) }
    // Centre-corrected time, ticking each second while an escort runs on the visible tab.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Restarts whenever the escort id or the tab selection changes. With no escort or with the tab
    // hidden, it reads the clock once and does not loop.
    LaunchedEffect(activeId, isSelected) {
        val baseUrl = apiBaseUrlProvider()
        // The clock is chosen once per run of the effect. A base URL that appears later is used
        // only after a key changes.
        val clock: () -> Long = if (baseUrl != null) NowMillisAction(baseUrl) else System::currentTimeMillis
        nowMillis = clock()
        // activeId and isSelected are this effect's keys and stay fixed inside a run. The loop
        // therefore stops only through cancellation, when a key changes or the tab leaves
        // composition.
        while (activeId != null && isSelected) {
            delay(1_000)
            nowMillis = clock()
        }
    }

    if (activeId != null && navigationOpen) {
        // Lets the remembered loader below always call the newest onEscortNavigationLoad without
        // being rebuilt.
        val currentLoad by rememberUpdatedState(onEscortNavigationLoad)
        // EscortNavigationScreen expects a non-null result, so a null from the caller becomes
        // IllegalStateException("Navigation indisponible"). Remembered without keys, so the same
        // lambda instance is passed on every recomposition.
        val loader: suspend (String) -> EscortNavigationData = remember {
            { id -> currentLoad(id) ?: throw IllegalStateException("Navigation indisponible") }
        }
        // Back closes only the navigation view and returns to the card. The handler exists only
        // while this branch is composed.
        BackHandler { navigationOpen = false }
        // The screen follows the phone's live fixes while it shows on the visible tab and the app is resumed.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on isSelected, so switching tabs cancels it. repeatOnLifecycle starts
        // followNavigationFixes each time the app reaches RESUMED and cancels it when the app
        // drops below RESUMED.
        LaunchedEffect(isSelected) {
            if (isSelected) lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { followNavigationFixes() }
        }
        Box(Modifier.fillMaxSize()) {
            // Blank label and risk level fall back to "Destination" and "NORMAL", the same
            // defaults the card uses. Position and destination become null unless both of their
            // coordinates are known.
            EscortNavigationScreen(
                sessionId = activeId,
                destinationType = destinationType,
                destinationLabel = destinationLabel.orEmpty().ifBlank { "Destination" },
                destination = if (destinationLat != null && destinationLng != null) NavPoint(destinationLat, destinationLng) else null,
                estimatedArrivalAt = estimatedArrivalAt,
                distanceMeters = distanceMeters,
                safetyMarginMinutes = safetyMarginMinutes,
                riskScore = riskScore,
                riskLevel = riskLevel.orEmpty().ifBlank { "NORMAL" },
                nowMillis = nowMillis,
                connectivityLost = connectivityLost,
                centerConnected = centerConnected,
                completionInProgress = completionInProgress,
                position = if (latitude != null && longitude != null) NavPoint(latitude, longitude) else null,
                gpsAvailable = gpsAvailable,
                visible = isSelected,
                loader = loader,
                showChat = showChatShortcut,
                onChat = onChatOpen,
                onPanic = onSosClick,
                // "Régler le code": back to the card, where the code is entered.
                onFinish = { navigationOpen = false },
            )
        }
        // Skips the column below, so the card, the form and the completion summary are not
        // composed while navigation is open. ActiveEscortCard leaves composition meanwhile, so its
        // saveable code field is discarded and starts empty on return.
        return
    }

    // Scrolls because favourites, the form and the vigilance card can together be taller than the
    // screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Retour sécurisé", color = AppInk, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // armed only adds this notice. The form below stays shown and its start button does not
        // depend on it.
        if (!armed) {
            Text("Activez l'application pour lancer un retour sécurisé.", color = TextSoft, fontSize = 13.sp)
        }
        // Shown above either branch, so an ended escort's summary can sit above the start form
        // until onDismissCompletion clears it.
        completionSummary?.let { EscortCompletionCard(it, onDismissCompletion) }
        if (activeId != null) {
            ActiveEscortCard(
                destinationType = destinationType,
                destinationLabel = destinationLabel,
                destinationAddress = destinationAddress,
                estimatedArrivalAt = estimatedArrivalAt,
                safetyDeadlineAt = safetyDeadlineAt,
                distanceMeters = distanceMeters,
                transportMode = transportMode,
                riskScore = riskScore,
                riskLevel = riskLevel,
                nowMillis = nowMillis,
                connectivityLost = connectivityLost,
                gpsAvailable = gpsAvailable,
                buttonAddress = buttonAddress,
                completionInProgress = completionInProgress,
                onOpenNavigation = { navigationOpen = true },
                onCompleteEscort = onCompleteEscort,
            )
        } else {
            EscortStartSection(
                startStage = startStage,
                latitude = latitude,
                longitude = longitude,
                onStartEscort = onStartEscort,
                onSearchAddress = onSearchAddress,
                favorites = favorites,
                onFavoriteSave = onFavoriteSave,
                onFavoriteDelete = onFavoriteDelete,
            )
        }
    }
}

/**
 * Shared frame for every card on this tab. The content is laid out in a padded column with 6 dp
 * between children.
 */
@Composable
private fun EscortCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = appearanceColor(Color(0xFF111B29), LightCard)),
        border = BorderStroke(1.dp, EscortBlue.copy(alpha = 0.35f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/**
 * Keeps every form field as a String in its own MutableState. The same state objects are handed to
 * ApplyFavoriteAddress, EscortPanelContent and EscortStartAction, which read and write them
 * directly. No field is parsed to a number here.
 */
@Composable
private fun EscortStartSection(
    startStage: EscortStartStage?,
    latitude: Double?,
    longitude: Double?,
    onStartEscort: (EscortDraft) -> Unit,
    onSearchAddress: suspend (String, Double, Double) -> List<AddressSuggestion>,
    favorites: List<EscortFavoriteAddress>,
    onFavoriteSave: (EscortFavoriteAddress) -> Unit,
    onFavoriteDelete: (String) -> Unit,
) {
    // Starts as "CUSTOM". ApplyFavoriteAddress and EscortStartAction receive this same state.
    val destinationType = rememberSaveable { mutableStateOf("CUSTOM") }
    val label = rememberSaveable { mutableStateOf("") }
    val address = rememberSaveable { mutableStateOf("") }
    val selectedAddress = rememberSaveable { mutableStateOf("") }
    val destinationLat = rememberSaveable { mutableStateOf("") }
    val destinationLng = rememberSaveable { mutableStateOf("") }
    // Kept as text, starting at "10", the same as ProtectionWorkflow.startEscort's default margin.
    val margin = rememberSaveable { mutableStateOf("10") }
    // Suggestions and the failure flag use plain remember, so they are lost on rotation. The
    // search effect then runs again for the current address text.
    val addressSuggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    val addressSearchFailed = remember { mutableStateOf(false) }
    // Read through rememberUpdatedState, so the search effect, which is keyed only on the address
    // text, sees the newest position and search callback after its delay without restarting when
    // the phone moves.
    val currentPosition by rememberUpdatedState(if (latitude != null && longitude != null) latitude to longitude else null)
    val currentSearch by rememberUpdatedState(onSearchAddress)

    // Searches the typed address once typing pauses; a picked suggestion is not searched again.
    LaunchedEffect(address.value) {
        val query = address.value.trim()
        // Fewer than 3 characters after trimming, or text equal to the picked suggestion, clears
        // the suggestions without touching the failure flag. For example, "ab" clears the list and
        // makes no search. The comparison uses the untrimmed text.
        if (query.length < 3 || address.value == selectedAddress.value) {
            addressSuggestions.value = emptyList()
            return@LaunchedEffect
        }
        // Debounce: each keystroke changes the key and cancels the running effect, so only text
        // left unchanged for 400 ms is searched.
        delay(400)
        // The search ranks around the phone's position; without one the map is the way to go.
        val position = currentPosition
        // No fix means the failure flag is set without searching; earlier suggestions are left in
        // place.
        if (position == null) {
            addressSearchFailed.value = true
            return@LaunchedEffect
        }
        try {
            // A successful search also clears a failure flag left by an earlier attempt.
            addressSuggestions.value = currentSearch(query, position.first, position.second)
            addressSearchFailed.value = false
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            addressSuggestions.value = emptyList()
            addressSearchFailed.value = true
        }
    }

    // The favourites card appears only when at least one favourite exists.
    if (favorites.isNotEmpty()) {
        EscortCard {
            Text("Destinations favorites", color = AppInk, fontWeight = FontWeight.Bold)
            favorites.forEach { favorite ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = ApplyFavoriteAddress(
                            favorite = favorite,
                            destinationType = destinationType,
                            label = label,
                            address = address,
                            selectedAddress = selectedAddress,
                            destinationLat = destinationLat,
                            destinationLng = destinationLng,
                            addressSuggestions = addressSuggestions,
                        ),
                        modifier = Modifier.weight(1f),
                    ) {
                        Column(Modifier.fillMaxWidth()) {
                            Text(favorite.label, color = AppInk, fontWeight = FontWeight.SemiBold)
                            if (favorite.address.isNotBlank()) Text(favorite.address, color = TextSoft, fontSize = 12.sp)
                        }
                    }
                    // Deletes by id. The updated list comes back through the favorites parameter
                    // from the caller.
                    TextButton(onClick = { onFavoriteDelete(favorite.id) }) {
                        Text("Supprimer", color = TextSoft, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    EscortCard {
        Text("Nouvelle destination", color = AppInk, fontWeight = FontWeight.Bold)
        EscortPanelContent(
            latitude = latitude,
            longitude = longitude,
            onFavoriteSave = onFavoriteSave,
            label = label,
            address = address,
            selectedAddress = selectedAddress,
            addressSuggestions = addressSuggestions,
            destinationLat = destinationLat,
            destinationLng = destinationLng,
            addressSearchFailed = addressSearchFailed,
            margin = margin,
        )
        Spacer(Modifier.height(6.dp))
        // enabled is false while startStage is LOCATING or CONFIRMING, so a start already in
        // progress cannot be sent again from this button.
        Button(
            onClick = EscortStartAction(
                onStart = onStartEscort,
                destinationLat = destinationLat,
                destinationLng = destinationLng,
                label = label,
                destinationType = destinationType,
                address = address,
                margin = margin,
            ),
            enabled = startStage == null,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EscortBlue),
        ) {
            Text("Démarrer le retour sécurisé", color = Color.White)
        }
        // The when covers every stage value and null, so a new stage does not compile until it has
        // a line here.
        when (startStage) {
            EscortStartStage.LOCATING -> Text("Recherche de votre position…", color = TextSoft, fontSize = 12.sp)
            EscortStartStage.CONFIRMING -> Text("Confirmation par le centre…", color = TextSoft, fontSize = 12.sp)
            null -> Unit
        }
    }

    // Needs a fix and no start in progress. The label gives whole hours when minutes divide by 60:
    // 120 gives "Vigilance 2 h", 1440 gives "Vigilance 24 h" and 90 gives "Vigilance 90 min". The
    // destination is the current position with a zero margin. The lambda re-checks the coordinates
    // it captured when it was built.
    QuickVigilanceStartCard(
        enabled = startStage == null && latitude != null && longitude != null,
        onStart = { minutes ->
            if (latitude != null && longitude != null) {
                // A vigilance has no destination: it is watched where it starts, for a duration.
                onStartEscort(
                    EscortDraft(
                        destinationType = "VIGILANCE",
                        destinationLabel = if (minutes % 60 == 0) "Vigilance ${minutes / 60} h" else "Vigilance $minutes min",
                        destinationAddress = null,
                        destinationLat = latitude,
                        destinationLng = longitude,
                        safetyMarginMinutes = 0,
                        estimatedDurationMinutes = minutes,
                    )
                )
            }
        },
    )
}

/**
 * The card's button passes showCustomDuration to QuickVigilanceStartCardOpenCustom, and the dialog
 * below is shown while that flag is true. Both the confirm and "24 h" buttons hand onStart and the
 * flag to their actions.
 */
@Composable
private fun QuickVigilanceStartCard(enabled: Boolean, onStart: (Int) -> Unit) {
    val showCustomDuration = rememberSaveable { mutableStateOf(false) }
    // Typed text is saveable and is not cleared here, so it survives rotation and stays when the
    // dialog is closed.
    val input = rememberSaveable { mutableStateOf("") }
    EscortCard {
        Text("Vigilance sans destination", color = AppInk, fontWeight = FontWeight.Bold)
        Text("Le centre vous suit là où vous êtes pendant la durée choisie.", color = TextSoft, fontSize = 12.sp)
        Button(
            onClick = QuickVigilanceStartCardOpenCustom(showCustomDuration),
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("Lancer une vigilance")
        }
    }
    if (showCustomDuration.value) {
        AlertDialog(
            onDismissRequest = QuickVigilanceStartCardDismiss(showCustomDuration),
            title = { Text("Durée de vigilance") },
            text = {
                OutlinedTextField(
                    value = input.value,
                    onValueChange = QuickVigilanceStartCardInputFilter(input),
                    label = { Text("Durée (minutes)") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = QuickVigilanceStartCardStart(
                        minutes = input.value.toIntOrNull()?.takeIf { it > 0 },
                        onStart = onStart,
                        showCustomDuration = showCustomDuration,
                    ),
                ) { Text("Démarrer") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = QuickVigilanceStartCardOneDay(onStart, showCustomDuration)) { Text("24 h") }
                    TextButton(onClick = QuickVigilanceStartCardDismiss(showCustomDuration)) { Text("Annuler") }
                }
            },
        )
    }
}

@Composable
private fun ActiveEscortCard(
    destinationType: String?,
    destinationLabel: String?,
    destinationAddress: String?,
    estimatedArrivalAt: String?,
    safetyDeadlineAt: String?,
    distanceMeters: Int,
    transportMode: String?,
    riskScore: Int,
    riskLevel: String?,
    nowMillis: Long,
    connectivityLost: Boolean,
    gpsAvailable: Boolean,
    buttonAddress: String?,
    completionInProgress: Boolean,
    onOpenNavigation: () -> Unit,
    onCompleteEscort: (String) -> Boolean,
) {
    // Vigilance hides the arrival time and the distance and changes the title and the completion
    // button's text.
    val vigilance = destinationType == "VIGILANCE"
    // The code and the refusal flag are saveable, so they survive rotation while the card stays
    // composed.
    val code = rememberSaveable { mutableStateOf("") }
    val codeRefused = rememberSaveable { mutableStateOf(false) }
    EscortCard {
        Text(if (vigilance) "Vigilance active" else "Retour sécurisé actif", color = EscortBlue, fontWeight = FontWeight.Bold)
        Text(destinationLabel.orEmpty().ifBlank { "Destination" }, color = AppInk, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (!destinationAddress.isNullOrBlank()) Text(destinationAddress, color = TextSoft, fontSize = 13.sp)
        if (!vigilance) {
            escortHour(estimatedArrivalAt)?.let { Text("Arrivée prévue à $it", color = AppInk) }
        }
        // The deadline is parsed here for the countdown, and escortHour parses the same text again
        // for the displayed hour.
        val deadline = escortInstant(safetyDeadlineAt)
        escortHour(safetyDeadlineAt)?.let { Text("Heure limite : $it", color = AppInk) }
        deadline?.let {
            // Remaining time is rounded up to whole minutes and floored at zero. For 61 000 ms,
            // (61 000 + 59 999) / 60 000 gives 2. Exactly 60 000 ms gives 1, and a passed deadline
            // gives 0. For 125 minutes the display is "2 h 05 min".
            val minutes = ((it.toEpochMilli() - nowMillis).coerceAtLeast(0L) + 59_999L) / 60_000L
            Text("Temps restant : ${minutes / 60} h ${"%02d".format(minutes % 60)} min", color = AppInk)
        }
        if (!vigilance && distanceMeters > 0) {
            Text("Distance : ${formatDistance(distanceMeters.toDouble())}", color = TextSoft, fontSize = 13.sp)
        }
        // Shows the level, or "NORMAL" when blank, with the score, and adds " · mode" only when
        // the transport mode is not blank. Any level other than NORMAL or blank gets the highlight
        // colour.
        Text(
            "Risque : ${riskLevel.orEmpty().ifBlank { "NORMAL" }} ($riskScore)" +
                (transportMode?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
            color = if (riskLevel == "NORMAL" || riskLevel.isNullOrBlank()) TextSoft else appearanceColor(Color(0xFFFFC46B), LightAmber),
            fontSize = 13.sp,
        )
        if (connectivityLost) {
            Text(
                "Connexion au centre perdue : le suivi reprend dès le retour du réseau.",
                color = appearanceColor(Color(0xFFFF6B7A), LightRed),
                fontSize = 13.sp,
            )
        }
        if (!gpsAvailable) Text("Position GPS indisponible", color = appearanceColor(Color(0xFFFFC46B), LightAmber), fontSize = 13.sp)
        if (!buttonAddress.isNullOrBlank()) Text("Bouton d'alerte Bluetooth associé", color = TextSoft, fontSize = 12.sp)
        Button(
            onClick = onOpenNavigation,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = EscortBlue),
        ) {
            Text("Ouvrir la navigation", color = Color.White)
        }
        Spacer(Modifier.height(4.dp))
        // Keeps digits only, up to 8: "12a3456789" becomes "12345678". Any edit hides the "Code
        // incorrect" message.
        OutlinedTextField(
            value = code.value,
            onValueChange = {
                code.value = it.filter(Char::isDigit).take(8)
                codeRefused.value = false
            },
            label = { Text("Code de sécurité") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        )
        if (codeRefused.value) {
            Text("Code incorrect", color = appearanceColor(Color(0xFFFF6B7A), LightRed), fontSize = 13.sp)
        }
        // onCompleteEscort answers synchronously. The field is emptied either way, and false also
        // shows the refusal. The button stays disabled while the field is empty or a completion is
        // running.
        Button(
            onClick = {
                if (onCompleteEscort(code.value)) {
                    code.value = ""
                } else {
                    codeRefused.value = true
                    code.value = ""
                }
            },
            enabled = !completionInProgress && code.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text(
                when {
                    completionInProgress -> "Clôture en cours…"
                    vigilance -> "Terminer la vigilance"
                    else -> "Je suis arrivé"
                }
            )
        }
    }
}

/**
 * The duration is rounded up to whole minutes: 61 seconds shows "2 min" and 0 seconds shows "0
 * min". Distance and label are shown only for a non-vigilance escort, and the distance only when
 * it is positive.
 */
@Composable
private fun EscortCompletionCard(summary: EscortCompletionSummary, onDismiss: () -> Unit) {
    val vigilance = summary.destinationType == "VIGILANCE"
    EscortCard {
        Text(if (vigilance) "Vigilance terminée" else "Escorte terminée", color = appearanceColor(Color(0xFF20D66B), LightGreen), fontWeight = FontWeight.Bold)
        Text(escortCompletionMessage(Instant.ofEpochMilli(summary.arrivedAt), destinationType = summary.destinationType), color = AppInk)
        if (!vigilance) Text(summary.destinationLabel, color = AppInk, fontWeight = FontWeight.SemiBold)
        Text("Durée : ${(summary.durationSeconds + 59) / 60} min", color = TextSoft, fontSize = 13.sp)
        if (!vigilance && summary.distanceMeters > 0) {
            Text("Distance : ${formatDistance(summary.distanceMeters.toDouble())}", color = TextSoft, fontSize = 13.sp)
        }
        TextButton(onClick = onDismiss) { Text("Fermer") }
    }
}

/** The backend's ISO-8601 times, with or without an offset; null when absent or unreadable. */
private fun escortInstant(value: String?): Instant? {
    // Null or blank text gives null without attempting to parse.
    if (value.isNullOrBlank()) return null
    // Tries Instant.parse first, then OffsetDateTime.parse for text carrying an offset such as
    // +02:00. Text with no zone or offset fails both and gives null.
    return runCatching { Instant.parse(value) }.recoverCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
}

/**
 * Converts to the phone's time zone, so 18:30Z shows as "20:30" on a phone set to UTC+2. Null
 * whenever escortInstant cannot read the text.
 */
private fun escortHour(value: String?): String? =
    escortInstant(value)?.atZone(ZoneId.systemDefault())?.format(EscortTabHour)
