package fr.quatania.sos

import androidx.compose.runtime.Composable

/** Répond « oui » à la question. */
@Composable private fun ConfirmSpeakAction(onResponse: (Boolean) -> Unit): () -> Unit { return { onResponse(true) } }
