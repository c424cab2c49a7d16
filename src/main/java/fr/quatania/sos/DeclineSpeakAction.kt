package fr.quatania.sos

import androidx.compose.runtime.Composable

/** Répond « non » à la question. */
@Composable internal fun DeclineSpeakAction(onResponse: (Boolean) -> Unit): () -> Unit { return { onResponse(false) } }
