package fr.quatania.sos

import androidx.compose.runtime.Composable

/** Répond « oui » à la question. */
@Composable internal fun ConfirmSpeakAction(onResponse: (Boolean) -> Unit): () -> Unit { return { onResponse(true) } }
