package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

suspend fun syncSearchText(
    view: ScreenHistoryViewModel,
    state: MutableState<TextFieldValue>,
){
    // Writes only on a text difference, so the existing selection is kept when texts already
    // match.
    if(view.searchText!=state.value.text){
        state.value = state.value.copy(text = view.searchText)
    }
}
