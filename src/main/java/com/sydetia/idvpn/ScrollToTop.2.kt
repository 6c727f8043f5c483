package com.sydetia.idvpn

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTop(
    state: LazyListState,
){
    // Index 0 is the first item; scrollToItem jumps without animation.
    state.scrollToItem(0)
}
