/*
 * Shows the permission onboarding as a full-screen dialog that cannot be dismissed, holding the
 * current page in local state that starts at initialStep. Each page takes its title and body from
 * onboardingTexts; its buttons either move on through next, pass the step to onRequest or open
 * settings through onOpenSettings, or call onFinish or onLater. Granting permissions, saving
 * progress and closing the overlay are all left to the caller. The caller's state is read again on
 * every recomposition, so a permission granted while its page is open switches that page to
 * "Accordée".
 */
package fr.quatania.sos

import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The permission onboarding, drawn over the whole app: the intro video (once), the welcome page,
 * one page per permission with its system request, then the closing page. In correction mode
 * "Suivant" skips what is already granted. "Plus tard" leaves it for this session; "Terminer"
 * completes it (MainActivity refuses while an indispensable permission is missing).
 */
@Composable
internal fun PermissionOnboardingOverlay(
    state: OnboardingPermissionState,
    initialStep: PermissionOnboardingStep,
    correctionMode: Boolean,
    onRequest: (PermissionOnboardingStep) -> Unit,
    onOpenSettings: () -> Unit,
    onIntroVideoSeen: () -> Unit,
    onFinish: () -> Unit,
    onLater: () -> Unit,
) {
    // Keyed on initialStep, so a new initialStep from the caller resets the page. Otherwise the
    // page survives recompositions. It uses remember and not rememberSaveable, so it is lost if
    // the composition is recreated.
    var step by remember(initialStep) { mutableStateOf(initialStep) }
    // Takes the steps after the current one. Outside correction mode this is simply the next step;
    // in correction mode it is the first step not yet granted. FINISH counts as granted, so in
    // correction mode the filter always drops it and the elvis fallback is what reaches it.
    // Example in correction mode, on LOCATION_WHILE_IN_USE, with "always" location granted and
    // notifications not granted: LOCATION_ALWAYS is skipped and NOTIFICATIONS is chosen.
    val next: () -> Unit = {
        step = PermissionOnboardingStep.entries.drop(step.ordinal + 1)
            .firstOrNull { !correctionMode || !state.isGranted(it) } ?: PermissionOnboardingStep.FINISH
    }
    // The empty onDismissRequest and the two disabled dismiss flags make the back key and taps
    // outside do nothing. Turning off the platform default width lets the Surface fill the whole
    // screen.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(Modifier.fillMaxSize().testTag("permission-onboarding")) {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                if (correctionMode) Text("Autorisations à corriger", color = sosRed, fontWeight = FontWeight.Bold)
                // Title and body come from the current step, so they change as soon as step is
                // reassigned.
                val (title, body) = onboardingTexts(step)
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(body)
                when (step) {
                    PermissionOnboardingStep.INTRO_VIDEO -> {
                        // Played once: its end, an error or "Passer la vidéo" marks it seen and moves on.
                        val holder = remember { arrayOfNulls<VideoView>(1) }
                        // done is a plain captured variable and not state. Because the lambda is
                        // remembered once for this page, the video's end, an error and the skip
                        // button together call onIntroVideoSeen at most once.
                        val finishOnce = remember {
                            var done = false
                            { if (!done) { done = true; onIntroVideoSeen(); step = PermissionOnboardingStep.WELCOME } }
                        }
                        // weight(1f) gives the video whatever height the column has left.
                        // VideoPreviewCanvas draws behind the AndroidView.
                        Box(Modifier.fillMaxWidth().weight(1f).drawBehind { VideoPreviewCanvas(this) }) {
                            AndroidView(factory = remember { VideoViewFactory(holder, finishOnce) }, modifier = Modifier.fillMaxSize())
                        }
                        // Keyed on holder, which never changes, so VideoViewDisposer's disposal
                        // runs only when this page leaves composition: when the step changes or
                        // the dialog goes away.
                        DisposableEffect(holder) { VideoViewDisposer(holder) }
                        Button(onClick = finishOnce, modifier = Modifier.fillMaxWidth()) { Text("Passer la vidéo") }
                    }
                    PermissionOnboardingStep.WELCOME -> Button(onClick = next, modifier = Modifier.fillMaxWidth()) { Text("Commencer") }
                    PermissionOnboardingStep.FINISH -> Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text("Terminer") }
                    else -> {
                        // Reads the caller's latest state. After the system request returns and
                        // the caller refreshes state, this page shows "Accordée" instead of the
                        // request buttons.
                        if (state.isGranted(step)) {
                            Text("Accordée", color = liveGreen, fontWeight = FontWeight.Bold)
                        } else {
                            Button(onClick = { onRequest(step) }, modifier = Modifier.fillMaxWidth()) { Text("Autoriser") }
                            TextButton(onClick = onOpenSettings) { Text("Ouvrir les réglages de l'application") }
                        }
                        // "Suivant" is offered whether or not the permission is granted, so any
                        // permission page can be passed without granting it.
                        OutlinedButton(onClick = next, modifier = Modifier.fillMaxWidth()) { Text("Suivant") }
                    }
                }
                // Hidden on FINISH, so the closing page can only be left through "Terminer".
                if (step != PermissionOnboardingStep.FINISH) TextButton(onClick = onLater) { Text("Plus tard") }
            }
        }
    }
}

/**
 * The when is exhaustive over the enum, so a new step does not compile until it has texts here and
 * a branch in isGranted.
 */
private fun onboardingTexts(step: PermissionOnboardingStep): Pair<String, String> = when (step) {
    PermissionOnboardingStep.INTRO_VIDEO -> "Présentation" to "Découvrez en une minute comment le centre vous protège."
    PermissionOnboardingStep.WELCOME -> "Bienvenue" to "Quelques autorisations permettent au centre de vous localiser et de vous joindre en cas d'alerte."
    PermissionOnboardingStep.LOCATION_WHILE_IN_USE -> "Autoriser la position précise" to "Indispensable : le centre reçoit votre position exacte lors d'une alerte."
    PermissionOnboardingStep.LOCATION_ALWAYS -> "Autoriser la position en arrière-plan" to "Indispensable : choisissez « Toujours autoriser » pour être suivi écran éteint."
    PermissionOnboardingStep.NOTIFICATIONS -> "Autoriser les notifications" to "Indispensable : alertes du centre et service de protection actif."
    PermissionOnboardingStep.BLUETOOTH -> "Autoriser le Bluetooth" to "Pour vos boutons d'alerte Bluetooth."
    PermissionOnboardingStep.MICROPHONE -> "Autoriser le microphone" to "Le centre peut vous entendre pendant une alerte."
    PermissionOnboardingStep.CAMERA -> "Autoriser la caméra" to "Le centre peut voir la scène pendant une alerte."
    PermissionOnboardingStep.BATTERY -> "Batterie sans restriction" to "Évite que le téléphone n'arrête la protection pour économiser la batterie."
    PermissionOnboardingStep.FINISH -> "Autorisations vérifiées" to "Vous pouvez revoir ces autorisations dans Réglages > Autorisations."
}
