/*
 * A suspending action that jumps the pager to a fixed page index without animation. It must run in
 * a coroutine.
 */
package fr.quatania.sos

import androidx.compose.foundation.pager.PagerState

internal class OpenTabScroll(
    private val pagerState: PagerState,
    private val target: Int,
) {
    suspend operator fun invoke() = pagerState.scrollToPage(target)
}
