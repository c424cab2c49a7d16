/*
 * One labelled score line: points out of a maximum, plus an optional callback.
 */
package fr.quatania.sos

internal data class ProtectionDetail(
    val label: String,
    val points: Int,
    val maximum: Int,
    val onAction: (() -> Unit)? = null
)
