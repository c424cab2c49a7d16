/*
 * Each function only reads or assigns the value of the Compose state holder it is given, with no
 * other logic; writes go through the snapshot system, so composables that read the same holder
 * recompose after the change.
 */
package fr.quatania.sos.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

fun readEscortData(data: MutableState<EscortNavigationData>): EscortNavigationData = data.value

fun writeEscortData(data: MutableState<EscortNavigationData>, value: EscortNavigationData) {
    data.value = value
}

private fun readFetchFailed(fetchFailed: MutableState<Boolean>): Boolean = fetchFailed.value

fun writeFetchFailed(fetchFailed: MutableState<Boolean>, value: Boolean) {
    fetchFailed.value = value
}

private fun readFetchedAt(fetchedAt: MutableState<Long>): Long = fetchedAt.value

fun writeFetchedAt(fetchedAt: MutableState<Long>, value: Long) {
    fetchedAt.value = value
}

/**
 * The holder is read at call time, so a caller that kept the State gets whichever loader was
 * stored most recently rather than one captured earlier.
 */
fun latestLoader(
    latestLoader: State<suspend (String) -> EscortNavigationData>
): suspend (String) -> EscortNavigationData = latestLoader.value

private fun readFullScreen(fullScreen: MutableState<Boolean>): Boolean = fullScreen.value

fun writeFullScreen(fullScreen: MutableState<Boolean>, value: Boolean) {
    fullScreen.value = value
}

fun readThreeD(threeD: MutableState<Boolean>): Boolean = threeD.value

fun writeThreeD(threeD: MutableState<Boolean>, value: Boolean) {
    threeD.value = value
}

/**
 * Uses intValue, which MutableIntState offers so the Int is read without boxing.
 */
fun readRecenter(recenter: MutableIntState): Int = recenter.intValue

fun writeRecenter(recenter: MutableIntState, value: Int) {
    recenter.intValue = value
}
