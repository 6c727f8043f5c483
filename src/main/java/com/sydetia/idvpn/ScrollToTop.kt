/*
 * Jumps the list to its first item at once, with no animation, suspending until done.
 */
package com.sydetia.idvpn

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(state: LazyListState) {
    state.scrollToItem(0)
}
