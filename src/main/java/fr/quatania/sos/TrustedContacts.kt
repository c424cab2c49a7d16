/*
 * Keeps a list of trusted contacts as a JSON array string and shows a Compose screen to list, add,
 * edit and delete them and to call or text each one. The caller passes the raw string in, and
 * readTrustedContacts turns it into TrustedContact values. Each edit or delete builds a new list,
 * serializes it with writeTrustedContacts and hands the string to onSave; the screen only changes
 * once the caller passes the new string back. trustedDialNumber checks numbers for the buttons and
 * the editor, and calls and SMS go out as intents through openTrustedAction. The reperes colors
 * and small composables give the screens a shared style.
 */
package fr.quatania.sos

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Used as the SMS body when a contact's message is blank, as the editor's starting message, and as
 * the saved message when the edited text trims to nothing.
 */
private const val DefaultTrustedSms = "Peux-tu m’appeler dès que possible ? J’ai besoin de te parler."

/**
 * Each getter is read during composition and passes a literal color and a named Light color to
 * appearanceColor; visibility differs, and only reperesIndigo, reperesLight and reperesBorder can
 * be used outside this file.
 */
val reperesIndigo: Color
  @Composable get() = appearanceColor(Color(0xFF4546B6), LightViolet)
val reperesLight: Color
  @Composable get() = appearanceColor(Color(0xFFC4CAFF), LightViolet)
private val reperesSurface: Color
  @Composable get() = appearanceColor(Color(0xFF171C26), LightCard)
internal val reperesBorder: Color
  @Composable get() = appearanceColor(Color(0xFF363E4B), LightBorder)
private val reperesMuted: Color
  @Composable get() = appearanceColor(Color(0xFFB7C1D2), LightMuted)

/**
 * Malformed JSON gives an empty list instead of an error, and entries that are not objects are
 * skipped. Missing keys come back from optString as empty text. Name and phone are trimmed, the
 * message is kept as is, and a blank relation or note becomes null. Example: [{"name":" Ana
 * ","phone":"06"}, 3] gives one contact, "Ana"/"06", with an empty message and a null relation and
 * note.
 */
private fun readTrustedContacts(raw: String): List<TrustedContact> {
  val array = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
  return buildList {
    for (i in 0 until array.length()) {
      val item = array.optJSONObject(i) ?: continue
      add(
        TrustedContact(
          name = item.optString("name").trim(),
          phone = item.optString("phone").trim(),
          message = item.optString("message"),
          relation = item.optString("relation").takeIf { it.isNotBlank() },
          note = item.optString("note").takeIf { it.isNotBlank() },
        ),
      )
    }
  }
}

/**
 * Null relation or note keys are left out, so reading the result again gives null for them. The
 * message is written only when includeMessage is set and the message is not blank.
 */
private fun writeTrustedContacts(
  contacts: List<TrustedContact>,
  includeMessage: Boolean,
): String {
  val array = JSONArray()
  contacts.forEach { contact ->
    val item = JSONObject()
      .put("name", contact.name)
      .put("phone", contact.phone)
    contact.relation?.let { item.put("relation", it) }
    contact.note?.let { item.put("note", it) }
    if (includeMessage && contact.message.isNotBlank()) {
      item.put("message", contact.message)
    }
    array.put(item)
  }
  return array.toString()
}

/**
 * Parses and rewrites the list without messages, so only name, phone, relation and note remain;
 * malformed input comes out as "[]".
 */
fun trustedContactsForCenter(raw: String): String =
  writeTrustedContacts(readTrustedContacts(raw), includeMessage = false)

// Accepts digits with common separators and a single leading '+'; returns the dialable form or null.
fun trustedDialNumber(raw: String): String? {
  val value = raw.trim()
  // The allowed set is digits, '+', brackets, dot, dash and space, plus any other whitespace such
  // as tabs; any other character, or an empty trimmed value, rejects the number.
  if (value.isEmpty() || value.any { char -> char !in "0123456789+().- " && !char.isWhitespace() }) {
    return null
  }
  // A '+' is only accepted as the first character, because drop(1) looks for one in the rest.
  if (value.drop(1).contains('+')) return null
  val digits = value.filter { it in '0'..'9' }
  // Only the digits are counted, so "+33 (6) 12-34" gives "3361234", 7 digits, and returns
  // "+3361234". "12" (2 digits), a lone "+" (0 digits) or 16 digits return null.
  if (digits.length !in 3..15) return null
  return if (value.startsWith('+')) "+$digits" else digits
}

@Composable
fun ReperesPill(
  label: String,
  icon: ImageVector,
  selected: Boolean,
  modifier: Modifier,
  onClick: () -> Unit,
) {
  // When selected, the fill and border use reperesIndigo with white content; otherwise the surface
  // and border colors are used. The minimum height is 48dp.
  Button(
    onClick = onClick,
    modifier = modifier.defaultMinSize(minHeight = 48.dp),
    shape = RoundedCornerShape(13.dp),
    colors = ButtonDefaults.buttonColors(
      containerColor = if (selected) reperesIndigo else reperesSurface,
      contentColor = if (selected) Color.White else AppInk,
    ),
    border = BorderStroke(1.dp, if (selected) reperesIndigo else reperesBorder),
    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
  ) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(label, fontWeight = FontWeight.SemiBold)
  }
}

/**
 * addLabel becomes the add icon's content description. When enabled is false, the IconButton
 * ignores taps, its background fades to alpha 0.25 and the icon uses the muted tint.
 */
@Composable
fun ReperesListHeader(
  title: String,
  addLabel: String,
  enabled: Boolean = true,
  onAdd: () -> Unit,
) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
  Text(
    title,
    modifier = Modifier.weight(1f).padding(end = 8.dp),
    color = AppInk,
    fontSize = 20.sp,
  )
  IconButton(
    onClick = onAdd,
    modifier = Modifier
      .size(48.dp)
      .clip(RoundedCornerShape(13.dp))
      .background(reperesIndigo.copy(alpha = if (enabled) 1f else 0.25f)),
    enabled = enabled,
  ) {
    Icon(
      Icons.Default.Add,
      addLabel,
      tint = if (enabled) Color.White else reperesMuted,
    )
  }
}

@Composable
fun ReperesCard(content: @Composable ColumnScope.() -> Unit) = Card(
  modifier = Modifier.fillMaxWidth(),
  shape = RoundedCornerShape(14.dp),
  colors = CardDefaults.cardColors(containerColor = reperesSurface),
  border = BorderStroke(1.dp, reperesBorder),
  content = content,
)

/**
 * Puts a 22dp icon in the shared 42dp circular avatar.
 */
@Composable
fun ReperesIcon(icon: ImageVector) = ReperesAvatar {
  Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = reperesLight)
}

@Composable
private fun ReperesAvatar(content: @Composable () -> Unit) = Box(
  modifier = Modifier
    .size(42.dp)
    .clip(CircleShape)
    .background(appearanceColor(Color(0xFF2A3040), LightSubtle)),
  contentAlignment = Alignment.Center,
) { content() }

/**
 * The open state is local to each menu. Content gets a dismiss lambda that closes the menu, so
 * each item's onClick has to call it.
 */
@Composable
fun ReperesMenu(
  description: String,
  content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
  var open by remember { mutableStateOf(false) }
  Box(contentAlignment = Alignment.TopStart) {
    IconButton(onClick = { open = true }) {
      Icon(Icons.Default.MoreVert, description, tint = reperesLight)
    }
    DropdownMenu(
      expanded = open,
      onDismissRequest = { open = false },
      containerColor = reperesSurface,
    ) { content { open = false } }
  }
}

@Composable
fun TrustedContactsContent(raw: String, onSave: (String) -> Unit) {
  val context = LocalContext.current
  // The list is parsed again only when raw changes. Edits never change it in place; they go
  // through onSave and show up only when the caller passes a new raw.
  val contacts = remember(raw) { readTrustedContacts(raw) }
  // -2: editor closed, -1: new contact, otherwise the index being edited
  var editing by rememberSaveable { mutableIntStateOf(-2) }
  // -1 means no delete dialog. Because the dialog uses getOrNull, any index outside the list also
  // shows nothing.
  var deleting by rememberSaveable { mutableIntStateOf(-1) }
  // Saved across recreation so the permission result can still place the call. While it is
  // non-null, every Appeler button is disabled, which stops a second permission request.
  var pendingCallNumber by rememberSaveable { mutableStateOf<String?>(null) }
  // Plain remember, so a feedback message is lost when the activity is recreated.
  var status by remember { mutableStateOf<String?>(null) }

  // If granted, the call is placed directly; if denied, startTrustedCall opens the dialer. The
  // pending number is cleared in both cases.
  val callPermission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { granted ->
    pendingCallNumber?.let { number ->
      status = startTrustedCall(context, number, direct = granted)
    }
    pendingCallNumber = null
  }

  ReperesListHeader(
    title = "Contacts de confiance",
    addLabel = "Ajouter un contact",
    onAdd = { editing = -1 },
  )
  status?.let { message ->
    Text(
      message,
      color = reperesMuted,
      fontSize = 13.sp,
    )
  }
  if (contacts.isEmpty()) {
    ReperesCard {
      Text(
        "Ajoute des contacts de confiance pour téléphoner ou envoyer un SMS depuis un écran.",
        modifier = Modifier.padding(16.dp),
        color = reperesMuted,
        fontSize = 15.sp,
      )
    }
  } else {
    ReperesCard {
      contacts.forEachIndexed { index, contact ->
        val displayName = contact.name.ifBlank { "Contact" }
        // Computed on each recomposition. Null disables both the call and SMS buttons, so a saved
        // number that later fails validation cannot be used.
        val dialNumber = trustedDialNumber(contact.phone)
        // Dividers go only between rows, not above the first one.
        if (index > 0) HorizontalDivider(color = reperesBorder)
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 8.dp, end = 10.dp, bottom = 10.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ReperesAvatar {
              // Shows the first letter or digit, uppercased: "  -ana" gives "A", and a blank name
              // falls back to "Contact", which gives "C". A name with no letter or digit, such as
              // "***", shows "?".
              Text(
                displayName
                  .firstOrNull { it.isLetterOrDigit() }
                  ?.uppercase()
                  ?: "?",
                color = reperesLight,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
              )
            }
            Column(
              modifier = Modifier.weight(1f).padding(start = 10.dp),
              verticalArrangement = Arrangement.Top,
            ) {
              Text(
                displayName,
                color = AppInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
              )
              Text(
                contact.phone.ifBlank { "Numéro manquant" },
                color = reperesMuted,
                fontSize = 13.sp,
              )
            }
            // Menu items store this row's index in editing or deleting and close the menu; the
            // dialogs further down react to that state.
            ReperesMenu("Options de $displayName") { dismiss ->
              DropdownMenuItem(
                text = { Text("Modifier", color = AppInk) },
                onClick = {
                  editing = index
                  dismiss()
                },
              )
              DropdownMenuItem(
                text = { Text("Supprimer", color = Color(0xFFF87171)) },
                onClick = {
                  deleting = index
                  dismiss()
                },
              )
            }
          }
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            Button(
              onClick = {
                val number = dialNumber
                if (number == null) {
                  status = "Numéro de téléphone invalide."
                } else {
                  // The permission is checked at each tap, so a permission revoked after the first
                  // call is handled by asking again.
                  val canCallDirectly =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                      PackageManager.PERMISSION_GRANTED
                  if (canCallDirectly) {
                    status = startTrustedCall(context, number, direct = true)
                  } else {
                    // The number is stored before launch so the result callback knows what to
                    // call.
                    pendingCallNumber = number
                    callPermission.launch(Manifest.permission.CALL_PHONE)
                  }
                }
              },
              modifier = Modifier
                .weight(1f)
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = false) {
                  contentDescription = "Appeler $displayName"
                },
              enabled = dialNumber != null && pendingCallNumber == null,
              shape = RoundedCornerShape(10.dp),
              colors = ButtonDefaults.buttonColors(containerColor = reperesIndigo),
            ) {
              Icon(Icons.Default.Phone, contentDescription = null)
              Spacer(Modifier.width(6.dp))
              Text("Appeler")
            }
            // Opens an SMS app through ACTION_SENDTO with an smsto URI and an sms_body extra,
            // falling back to DefaultTrustedSms. A successful launch clears any earlier status.
            OutlinedButton(
              onClick = {
                val number = dialNumber
                status = if (number == null) {
                  "Numéro de téléphone invalide."
                } else if (
                  !openTrustedAction(
                    context,
                    Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null))
                      .putExtra("sms_body", contact.message.ifBlank { DefaultTrustedSms }),
                  )
                ) {
                  "Aucune application SMS disponible."
                } else {
                  null
                }
              },
              modifier = Modifier
                .weight(1f)
                .defaultMinSize(minHeight = 48.dp)
                .semantics(mergeDescendants = false) {
                  contentDescription = "Envoyer un SMS à $displayName"
                },
              enabled = dialNumber != null,
              shape = RoundedCornerShape(10.dp),
              border = BorderStroke(1.dp, reperesBorder),
              colors = ButtonDefaults.outlinedButtonColors(contentColor = AppInk),
            ) {
              Icon(Icons.Default.Email, contentDescription = null)
              Spacer(Modifier.width(6.dp))
              Text("SMS")
            }
          }
        }
      }
    }
  }

  // The editor leaves composition when editing returns to -2, so its saveable fields start again
  // from the contact each time it opens.
  if (editing != -2) {
    val index = editing
    // For -1, getOrNull returns null, so saving appends a new contact; a valid index replaces that
    // entry. An index no longer in the list also gives null and appends.
    val current = contacts.getOrNull(index)
    TrustedContactEditor(
      contact = current,
      onDismiss = { editing = -2 },
      onSave = { updated ->
        val next = contacts.toMutableList()
        if (current == null) next += updated else next[index] = updated
        onSave(writeTrustedContacts(next, includeMessage = true))
        editing = -2
        status = null
      },
    )
  }

  // The confirm button removes the entry at deleting from the list parsed at that moment and saves
  // it with messages. The dialog body shows the raw name, which may be blank.
  contacts.getOrNull(deleting)?.let { contact ->
    AlertDialog(
      onDismissRequest = { deleting = -1 },
      confirmButton = {
        TextButton(
          onClick = {
            onSave(
              writeTrustedContacts(
                contacts.filterIndexed { itemIndex, _ -> itemIndex != deleting },
                includeMessage = true,
              ),
            )
            deleting = -1
          },
        ) { Text("Supprimer") }
      },
      dismissButton = {
        TextButton(onClick = { deleting = -1 }) { Text("Annuler") }
      },
      title = { Text("Supprimer ce contact ?") },
      text = { Text(contact.name) },
    )
  }
}

@Composable
private fun TrustedContactEditor(
  contact: TrustedContact?,
  onDismiss: () -> Unit,
  onSave: (TrustedContact) -> Unit,
) {
  // These values are set only when the editor first opens; later changes to contact do not reset
  // them.
  var name by rememberSaveable { mutableStateOf(contact?.name.orEmpty()) }
  var phone by rememberSaveable { mutableStateOf(contact?.phone.orEmpty()) }
  var message by rememberSaveable {
    // A blank existing message is shown as DefaultTrustedSms, so the user edits the default text
    // instead of an empty box.
    mutableStateOf(contact?.message.orEmpty().ifBlank { DefaultTrustedSms })
  }
  // An empty phone field shows no error while typing, but it still cannot be saved, because the
  // confirm button needs a valid number.
  val phoneInvalid = phone.isNotBlank() && trustedDialNumber(phone) == null
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        enabled = name.isNotBlank() && trustedDialNumber(phone) != null,
        onClick = {
          onSave(
            TrustedContact(
              name = name.trim(),
              phone = phone.trim(),
              message = message.trim().ifBlank { DefaultTrustedSms },
              relation = contact?.relation,
              note = contact?.note,
            ),
          )
        },
      ) { Text("Enregistrer") }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("Annuler") }
    },
    title = { Text(if (contact == null) "Ajouter un contact" else "Modifier le contact") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
          value = name,
          onValueChange = { name = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Nom") },
          singleLine = true,
        )
        OutlinedTextField(
          value = phone,
          onValueChange = { phone = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Téléphone") },
          supportingText = if (phoneInvalid) {
            { Text("Numéro de téléphone invalide.") }
          } else {
            null
          },
          isError = phoneInvalid,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
          singleLine = true,
        )
        OutlinedTextField(
          value = message,
          onValueChange = { message = it },
          modifier = Modifier.fillMaxWidth(),
          label = { Text("Message SMS") },
          singleLine = false,
          minLines = 2,
          maxLines = 4,
        )
      }
    },
  )
}

// Tries a direct call when allowed, then falls back to the dialer; returns an error text or null.
private fun startTrustedCall(context: Context, number: String, direct: Boolean): String? {
  val tel = Uri.fromParts("tel", number, null)
  // The direct path runs only when allowed and needs ACTION_CALL to start. Any failure falls
  // through to ACTION_DIAL, which lets the user confirm the call in the dialer.
  if (direct && openTrustedAction(context, Intent(Intent.ACTION_CALL, tel))) return null
  return if (openTrustedAction(context, Intent(Intent.ACTION_DIAL, tel))) {
    null
  } else {
    "Aucune application Téléphone disponible."
  }
}

/**
 * Any exception from startActivity, such as no matching app or a refused permission, gives false
 * instead of crashing; callers turn false into a status message.
 */
private fun openTrustedAction(context: Context, intent: Intent): Boolean =
  runCatching { context.startActivity(intent) }.isSuccess
