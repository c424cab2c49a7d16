package fr.quatania.sos.sia

import org.json.JSONObject

/**
 * A missing key, JSON null or blank text all yield null.
 */
private fun JSONObject.optNullableString(name: String): String? = if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }
