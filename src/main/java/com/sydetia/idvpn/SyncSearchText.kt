package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

fun syncSearchText(
    viewModel: ScreenAppFilterViewModel,
    state: MutableState<TextFieldValue>,
) {
    // Copies only on a real change, keeping the current selection and composition otherwise.
    if (viewModel.searchText != state.value.text) {
        state.value = state.value.copy(text = viewModel.searchText)
    }
}
