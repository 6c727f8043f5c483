/*
 * Jumps the list straight to its first item without animating, suspending until the jump is done.
 */
package com.sydetia.idvpn

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun screenServersScrollToTopCoroutine(state: LazyListState) {
    state.scrollToItem(index = 0)
}
