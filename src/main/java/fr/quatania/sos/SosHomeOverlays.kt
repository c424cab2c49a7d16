package fr.quatania.sos

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * What the centre asks of the user, drawn over the tab pager so it shows on every tab: the
 * "Pouvez-vous parler ?" question, the escort check-in and the chat sheet.
 */
@Composable
internal fun SosHomeOverlays(
    pendingSpeakRequest: SpeakRequest?,
    onSpeakRequestHandled: (SpeakRequest, Boolean) -> Unit,
    showChatSheet: Boolean,
    chatMessages: List<MobileChatMessage>,
    onChatSend: (String) -> Unit,
    onChatDismiss: () -> Unit,
    escortCheckInRequired: Boolean,
    onRespondToEscortCheckIn: (Boolean) -> Unit,
) {
    if (showChatSheet) ChatSheet(chatMessages, onChatSend, onChatDismiss)
    if (escortCheckInRequired) EscortCheckInPrompt(onRespondToEscortCheckIn)
    pendingSpeakRequest?.let { CanSpeakPrompt(it, onSpeakRequestHandled) }
}

/** Asks whether the user can speak; either answer goes back with the request it answers. */
@Composable
private fun CanSpeakPrompt(
    activeSpeakRequest: SpeakRequest,
    onCanSpeakResponse: (SpeakRequest, Boolean) -> Unit,
) {
    val responder = remember(activeSpeakRequest, onCanSpeakResponse) {
        CanSpeakResponder(onCanSpeakResponse, activeSpeakRequest)
    }
    AlertDialog(
        // Only an answer closes the question.
        onDismissRequest = IgnoreDismissRequest,
        title = { Text("Pouvez-vous parler ?") },
        text = { Text(activeSpeakRequest.question.ifBlank { "Le centre souhaite vous parler." }) },
        confirmButton = { Button(onClick = ConfirmSpeakAction(responder)) { Text("Oui") } },
        dismissButton = { TextButton(onClick = DeclineSpeakAction(responder)) { Text("Non, par écrit") } },
    )
}

/**
 * The centre's check-in during an escort: accepting its help answers true (help needed),
 * declining it answers false (all is well).
 */
@Composable
private fun EscortCheckInPrompt(onResponse: (Boolean) -> Unit) {
    AlertDialog(
        onDismissRequest = IgnoreDismissRequest,
        title = { Text("Tout va bien ?") },
        text = { Text("Confirmez votre situation pour poursuivre l'escorte.") },
        confirmButton = {
            TextButton(onClick = remember(onResponse) { EscortCheckInAllWell(onResponse) }) { Text("Tout va bien") }
        },
        dismissButton = {
            Button(onClick = remember(onResponse) { EscortCheckInNeedsHelp(onResponse) }) { Text("Besoin d'aide") }
        },
    )
}

/** The chat with the centre as a sheet at the bottom of the screen; a blank draft is not sent. */
@Composable
private fun ChatSheet(
    messages: List<MobileChatMessage>,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val chatDraft = remember(calculation = ChatDraftStateInit)
    val onDraftChange = remember(chatDraft) { DraftLimiter(ChatDraftUpdater(chatDraft)) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
            color = appearanceColor(Color(0xFF161C2C), LightCard),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tchat avec le centre", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, color = AppInk)
                    TextButton(onClick = onDismiss) { Text("Fermer") }
                }
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    if (messages.isEmpty()) {
                        Text("Écrivez au centre si vous ne pouvez pas parler.", color = AppInk)
                    }
                    messages.forEach { message ->
                        val mine = message.sender == "mobile"
                        Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
                            Text(
                                message.text,
                                modifier = Modifier
                                    .background(
                                        if (mine) LightViolet else appearanceColor(Color(0xFF2A3247), LightSubtle),
                                        RoundedCornerShape(14.dp),
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                color = if (mine) Color.White else AppInk,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = chatDraft.value,
                        onValueChange = onDraftChange,
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Votre message") },
                        maxLines = 4,
                    )
                    IconButton(
                        onClick = SendAndClear(onSend, chatDraft.value, onDraftChange),
                        enabled = chatDraft.value.isNotBlank(),
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Envoyer")
                    }
                }
            }
        }
    }
}
