/*
 * Jumps the lazy list to its first item without animation.
 */
package com.sydetia.idvpn

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToStart(state: LazyListState) {
    state.scrollToItem(0)
}
