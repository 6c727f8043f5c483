package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal fun syncSearchText(
    view: ScreenCustomViewModel,
    stateDelegate: MutableState<TextFieldValue>
) {
    // Sync searchText from ViewModel to TextFieldValue only if different
    if(view.searchText != stateDelegate.value.text) {
        stateDelegate.value = stateDelegate.value.copy(text = view.searchText)
    }
}
