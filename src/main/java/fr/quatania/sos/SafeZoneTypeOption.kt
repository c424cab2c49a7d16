package fr.quatania.sos

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Work
import androidx.compose.ui.graphics.vector.ImageVector

/** One safe-zone type: the backend's zone_type, its French label and its list icon. */
internal data class SafeZoneTypeOption(
    val type: String,
    val label: String,
    val icon: ImageVector,
) {
    /** The name typed by the user, or this type's label when none was typed. */
    fun fallbackName(customName: String): String = customName.trim().ifBlank { label }
}

/** The editor's type buttons, in order. The last one stands for any type the app does not know. */
internal val SafeZoneTypeOptions = listOf(
    SafeZoneTypeOption("HOME", "Domicile", Icons.Filled.Home),
    SafeZoneTypeOption("WORK", "Travail", Icons.Filled.Work),
    SafeZoneTypeOption("FAMILY", "Famille", Icons.Filled.People),
    SafeZoneTypeOption("SCHOOL", "École", Icons.Filled.School),
    SafeZoneTypeOption("OTHER", "Autre lieu", Icons.Filled.Place),
)

/** The radii offered by the editor, in metres. */
internal val SafeZoneRadii = listOf(100, 200, 300, 500)
