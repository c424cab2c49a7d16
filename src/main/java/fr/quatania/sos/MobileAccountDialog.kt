/*
 * Shows a Compose dialog for signing in, creating an account (or attaching a profile with a legacy
 * token), and resetting a password against the server at apiUrl. A mode string ("login",
 * "register", "reset") chooses the title, the fields and what the confirm button does. The
 * register and reset flows take two steps: the first press requests an e-mailed code and stores
 * the returned challenge id, and the second press confirms that code with a password. Every mode
 * change goes through selectMode, so the challenge, code, password and error from one flow never
 * carry into another.
 */
package fr.quatania.sos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import fr.quatania.sos.network.AccountCapabilities
import fr.quatania.sos.network.AccountSession
import fr.quatania.sos.network.SosApi
import kotlinx.coroutines.launch

@Composable
fun MobileAccountDialog(
    apiUrl: String,
    capabilities: AccountCapabilities,
    legacyToken: String?,
    onRetry: () -> Unit,
    onSession: (AccountSession) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog opens in "register" mode whether or not a legacy token is given.
    val modeState = remember {
        mutableStateOf(if (legacyToken != null) "register" else capabilities.registration.let { "register" })
    }
    var mode by modeState
    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    // A non-null challenge id marks the second step of register or reset: the fields and the
    // confirm action change once it is set.
    val challengeState = remember { mutableStateOf<String?>(null) }
    var challengeId by challengeState
    // Holds failure messages and also the neutral notice shown after a code is sent.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // True while a network call runs; it locks the fields, the mode links, the confirm button,
    // Cancel, and dismissal by tapping outside.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on apiUrl, so the client is rebuilt only when the server address changes.
    val api = remember(apiUrl) { SosApi(apiUrl) }
    // Binds the shared state holders to the top-level selectMode; the six-argument call resolves
    // to that function, not to this one.
    fun selectMode(value: String) = selectMode(modeState, challengeState, codeState, passwordState, errorState, value)
    val title = when (mode) { "reset" -> "Réinitialiser le mot de passe"; "register" -> if (legacyToken == null) "Créer un compte" else "Rattacher ce profil à un compte"; else -> "Se connecter" }
    // Checks whether the server supports the current mode, using the flags in capabilities.
    val available = when (mode) { "register" -> capabilities.registration; "reset" -> capabilities.reset; else -> capabilities.login }
    // In an unsupported mode, a smaller dialog replaces the form, and the return skips the form
    // entirely. Its second button offers a switch to login only when there is no legacy token, the
    // mode is register and login is supported.
    if (!available) {
        AlertDialog(onDismissRequest = onDismiss, title = { Text(title) }, text = { Text("Cette fonction est indisponible sur ce serveur.") }, confirmButton = { TextButton(onClick = onRetry) { Text("Réessayer") } }, dismissButton = { if (legacyToken == null && mode == "register" && capabilities.login) TextButton(onClick = { mode = "login" }) { Text("Se connecter") } else TextButton(onClick = onDismiss) { Text("Fermer") } })
        return
    }
    // The confirm button's label, its enabled check and its action depend on the same cases.
    // Example in reset mode: before a code is requested it shows "Envoyer le code" and needs only
    // an e-mail. Afterwards it shows "Définir" and needs an 8-character code and a 12–128
    // character password. On success it confirms the code and returns to login mode.
    AlertDialog(onDismissRequest = { if (!busy) onDismiss() }, title = { Text(title) }, text = { Column {
        if (legacyToken != null) Text("Ce profil conserve ses Safe Zones et son historique.")
        // The e-mail field locks once a code has been requested, so the confirmation goes with the
        // address the code was sent to.
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("E-mail (@organisation.example)") }, enabled = challengeId == null && !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (challengeId != null) {
            OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("Code à 8 chiffres") }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
            // A display name is asked for only when registering a new account; an attached legacy
            // profile sends none.
            if (mode == "register" && legacyToken == null) OutlinedTextField(value = displayName, onValueChange = { displayName = it }, label = { Text("Nom affiché") }, enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // Login uses the current password, while the register and reset flows set a new password
        // together with the code.
        if (challengeId != null || mode == "login") OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Mot de passe") }, visualTransformation = PasswordVisualTransformation(), enabled = !busy, singleLine = true, modifier = Modifier.fillMaxWidth())
        error?.let { Text(it) }
        // With a legacy token, the mode links stay hidden, so the dialog stays in the attach flow.
        if (legacyToken == null && !busy) {
            if (mode != "login" && capabilities.login) TextButton(onClick = { selectMode("login") }) { Text("Déjà un compte ? Se connecter") }
            if (mode == "login" && capabilities.registration) TextButton(onClick = SelectRegisterMode(modeState, challengeState, codeState, passwordState, errorState)) { Text("Pas encore de compte ?") }
            if (mode == "login" && capabilities.reset) TextButton(onClick = SelectResetMode(modeState, challengeState, codeState, passwordState, errorState)) { Text("Mot de passe oublié") }
        }
    } }, confirmButton = {
        // Passwords must be 12 to 128 characters; the emailed code has 8 characters.
        TextButton(enabled = !busy && email.isNotBlank() && when { mode == "login" -> password.length in 12..128; challengeId == null -> true; else -> code.length == 8 && password.length in 12..128 && (mode != "register" || legacyToken != null || displayName.isNotBlank()) }, onClick = { scope.launch { busy = true; error = null; runCatching { when { mode == "login" -> onSession(api.loginAccount(email, password)); challengeId == null -> { challengeId = api.requestAccountCode(email, mode, legacyToken); error = "Si l’adresse de connexion du compte peut recevoir le message, le code a été envoyé." }; mode == "register" -> api.confirmAccountCode(challengeId!!, code, password, displayName, legacyToken)?.let(onSession); else -> { api.confirmAccountCode(challengeId!!, code, password, "", null); selectMode("login") } } }.onFailure { error = it.message ?: "Action impossible" }; busy = false } }) { Text(when { busy -> "Patientez…"; mode == "login" -> "Connexion"; challengeId == null -> "Envoyer le code"; mode == "register" -> "Créer"; else -> "Définir" }) } }, dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Annuler") } })
}

/**
 * Switches the account dialog to [value] and clears the challenge, code, password and error, so a
 * code issued for one flow is never submitted in another; the e-mail is kept.
 */
internal fun selectMode(
    mode: MutableState<String>,
    challenge: MutableState<String?>,
    code: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    value: String,
) {
    mode.value = value
    challenge.value = null
    code.value = ""
    password.value = ""
    error.value = null
}
