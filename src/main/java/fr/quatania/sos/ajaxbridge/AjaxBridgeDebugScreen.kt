/*
 * Builds a Compose debug screen for an Ajax session held by AjaxBridgeViewModel. The user signs in
 * with a login and password, enters a TOTP code when the state asks for one, loads and picks a
 * space, reads the current GPS position and fires a panic test. AjaxBridgeDebugScreen owns the
 * view model and hands its state and bound methods to AjaxBridgeDebugContent. The content keeps
 * only two local flags and otherwise reads state and calls back. A panic test needs a signed-in
 * session, a selected space and no running request, then a 3 second hold, then a confirmation
 * dialog.
 */
package fr.quatania.sos.ajaxbridge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The view model is created once through remember, so recompositions reuse it. The
 * DisposableEffect is keyed on Unit, so its onDispose runs vm.clear() once, when the screen leaves
 * the composition.
 */
@Composable
fun AjaxBridgeDebugScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val vm = remember { AjaxBridgeViewModel(context) }
    val state = vm.state
    DisposableEffect(Unit) {
        onDispose { vm.clear() }
    }
    // Each callback is a bound method reference, so the content never sees the view model and
    // depends only on AjaxBridgeState and plain lambdas.
    AjaxBridgeDebugContent(
        state = state,
        onBack = onBack,
        onEmail = vm::setEmail,
        onPassword = vm::setPassword,
        onTotp = vm::setTotp,
        onLogin = vm::login,
        onTotpSubmit = vm::submitTotp,
        onRefreshSpaces = vm::refreshSpaces,
        onRefreshLocation = vm::refreshLocation,
        onSelectSpace = vm::selectSpace,
        onTestPanic = vm::testPanic,
        onLogout = vm::logout
    )
}

/**
 * Every input is disabled while state.isBusy is true, so nothing can be edited or sent while a
 * request runs.
 */
@Composable
private fun AjaxBridgeDebugContent(
    state: AjaxBridgeState,
    onBack: () -> Unit,
    onEmail: (String) -> Unit,
    onPassword: (String) -> Unit,
    onTotp: (String) -> Unit,
    onLogin: () -> Unit,
    onTotpSubmit: () -> Unit,
    onRefreshSpaces: () -> Unit,
    onRefreshLocation: () -> Unit,
    onSelectSpace: (String) -> Unit,
    onTestPanic: (Boolean) -> Unit,
    onLogout: () -> Unit
) {
    // confirm controls the AlertDialog below. Only the 3 second hold sets it, and dismissing,
    // cancelling or confirming clears it.
    var confirm by remember { mutableStateOf(false) }
    // useLocation lives here, not in AjaxBridgeState. Its value reaches onTestPanic only when the
    // user confirms, and it falls back to false if this composable leaves the composition.
    var useLocation by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // verticalScroll comes before padding, so the 18 dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .background(Color(0xFF070B10))
            .verticalScroll(scroll)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
            Spacer(Modifier.width(6.dp))
            Column {
                Text("Module Ajax WKF300", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Session Ajax utilisee par le WKF300 SafeReturn", color = AjaxTextSoft, fontSize = 13.sp)
            }
        }

        AjaxCard {
            AjaxInfo("Etat", state.sessionLabel)
            OutlinedTextField(
                value = state.email,
                onValueChange = onEmail,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy,
                label = { Text("Email ou login Ajax") }
            )
            OutlinedTextField(
                value = state.password,
                onValueChange = onPassword,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy,
                label = { Text("Mot de passe") },
                visualTransformation = PasswordVisualTransformation()
            )
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy
            ) {
                Text("Connexion Ajax")
            }
            // The TOTP field and its submit button exist only while state.totpRequestId is
            // non-null.
            if (state.totpRequestId != null) {
                OutlinedTextField(
                    value = state.totp,
                    onValueChange = onTotp,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isBusy,
                    label = { Text("Code TOTP") }
                )
                Button(
                    onClick = onTotpSubmit,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.isBusy
                ) {
                    Text("Valider le code")
                }
            }
            // Logout only requires that no request is running; it stays enabled even when the
            // session is not authenticated.
            TextButton(onClick = onLogout, enabled = !state.isBusy) {
                Text("Deconnexion")
            }
        }

        AjaxCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Espaces Ajax",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                // Refreshing spaces needs both an authenticated session and no running request.
                IconButton(
                    onClick = onRefreshSpaces,
                    enabled = state.isAuthenticated && !state.isBusy
                ) {
                    Icon(Icons.Default.Sync, contentDescription = "Actualiser espaces")
                }
            }
            if (state.spaces.isEmpty()) {
                Text("Aucun espace charge", color = AjaxTextSoft)
            }
            // Dividers go only between rows because index 0 draws none, so n spaces give n-1
            // dividers; for example, three spaces give two dividers.
            state.spaces.forEachIndexed { index, space ->
                if (index > 0) HorizontalDivider(color = AjaxDivider)
                // Tapping the row and toggling the checkbox both call onSelectSpace with the same
                // id, so selection logic stays in the view model. A box is checked only when
                // selectedSpaceId equals this id, so at most one box shows as checked.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .clickable { onSelectSpace(space.id) }
                ) {
                    Icon(Icons.Default.Security, contentDescription = null, tint = Color(0xFF8FC7FF))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(space.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(space.id, color = AjaxTextSoft, fontSize = 11.sp)
                        // A blank hubId hides the hub line entirely instead of showing an empty
                        // "Hub" label.
                        if (space.hubId.isNotBlank()) {
                            Text("Hub ${space.hubId}", color = AjaxTextSoft, fontSize = 11.sp)
                        }
                    }
                    Checkbox(
                        checked = state.selectedSpaceId == space.id,
                        onCheckedChange = { onSelectSpace(space.id) }
                    )
                }
            }
        }

        AjaxCard {
            // The label comes from state, so a position fetched through onRefreshLocation appears
            // here only once the view model updates currentLocationLabel.
            AjaxInfo("Position GPS", state.currentLocationLabel)
            Button(
                onClick = onRefreshLocation,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isBusy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF26394A))
            ) {
                Icon(Icons.Default.NearMe, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Recuperer la position actuelle")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = useLocation, onCheckedChange = { useLocation = it })
                Text("Envoyer latitude/longitude si disponible", color = Color.White)
            }
            // A plain tap does nothing; only a 3 second hold opens the confirmation.
            Button(
                onClick = { },
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerHold3Seconds(state.isAuthenticated && state.selectedSpaceId != null && !state.isBusy) {
                        // The modifier receives the same condition as enabled, so a disabled
                        // button carries no hold listener at all. Completing the hold only opens
                        // the dialog; the panic call waits for the Tester button.
                        confirm = true
                    },
                enabled = state.isAuthenticated && state.selectedSpaceId != null && !state.isBusy,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB6313B))
            ) {
                Icon(Icons.Default.NotificationsActive, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Declencher un test panique Ajax")
            }
            Text("Appui long 3 secondes avant confirmation.", color = AjaxTextSoft, fontSize = 12.sp)
        }

        AjaxCard {
            AjaxInfo("Dernier resultat", state.statusLabel)
            // History rows appear in the order the state holds them and use the same between-rows
            // divider rule as the spaces list.
            state.history.forEachIndexed { index, item ->
                if (index > 0) HorizontalDivider(color = AjaxDivider)
                // item.at goes through formatAjaxTime, so a zero or negative time prints as
                // Jamais.
                Text(
                    "${formatAjaxTime(item.at)} - ${item.spaceName} - ${item.status.userLabel()}",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(if (item.withLocation) "Avec GPS" else "Sans GPS", color = AjaxTextSoft, fontSize = 11.sp)
            }
        }
    }

    // Tester closes the dialog and then calls onTestPanic with the current useLocation value.
    // Annuler or a tap outside only closes it, with no call.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Confirmer le test Ajax") },
            text = { Text("Cette action passe par la session Ajax creee dans SOS. Elle peut declencher une alarme panique.") },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    onTestPanic(useLocation)
                }) { Text("Tester") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Annuler") }
            }
        )
    }
}

/**
 * Puts content in a dark card with 8 dp corners. The inner Column adds 14 dp padding and 10 dp
 * spacing, so each card section is spaced the same way.
 */
@Composable
private fun AjaxCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111820))
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * The label sits at the left and the value at the right. Alignment.Top keeps both tops level when
 * a long value wraps.
 */
@Composable
private fun AjaxInfo(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = AjaxTextSoft, fontSize = 12.sp)
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Attaches the hold gesture only when enabled is true. pointerInput is keyed on Unit, so its block
 * keeps the onHeld it started with. Here onHeld only sets the remembered confirm state, so that
 * captured lambda still writes the same state.
 */
private fun Modifier.pointerHold3Seconds(
    enabled: Boolean,
    onHeld: () -> Unit
): Modifier {
    // Returning the receiver unchanged removes the pointerInput from the chain. Switching enabled
    // to false therefore cancels a hold in progress, and switching back to true starts over.
    if (!enabled) return this
    return this.then(
        // Each gesture starts at a fresh press, taken even when the button's own click handling
        // has consumed it. Releasing earlier ends that gesture without a call, and the next
        // press starts a new 3 second count.
        Modifier.pointerInput(Unit) {
            awaitEachGesture(pointerHold3SecondsGesture(onHeld))
        }
    )
}

/**
 * Formats epoch milliseconds as day/month hour:minute, without a year. A value of 0 or below means
 * no time, so -1 and 0 both return Jamais.
 */
private fun formatAjaxTime(value: Long): String {
    if (value <= 0L) return "Jamais"
    // A new formatter is built on each call, and ZoneId.systemDefault() is read each time, so a
    // change of device time zone shows up at the next call.
    return DateTimeFormatter.ofPattern("dd/MM HH:mm")
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(value))
}

/**
 * This muted colour is used for labels, secondary lines and the hint text throughout the screen.
 */
private val AjaxTextSoft = Color(0xFF9EA9B5)
/**
 * The alpha byte 0x22 (34 of 255, about 13% opaque) makes the dividers faint against the dark
 * cards.
 */
private val AjaxDivider = Color(0x223E4A56)
