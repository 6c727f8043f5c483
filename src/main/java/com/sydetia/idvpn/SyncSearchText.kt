/*
 * Three overloads, one per screen view model, push that model's searchText into the text field's
 * state. Only the text is replaced through copy, so the other TextFieldValue parts carry over, and
 * the write is skipped when the texts already match, so no extra state change is made.
 */
package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

fun syncSearchText(
    viewModel: ScreenAppFilterViewModel,
    state: MutableState<TextFieldValue>,
) {
    if (viewModel.searchText != state.value.text) {
        state.value = state.value.copy(text = viewModel.searchText)
    }
}

internal fun syncSearchText(
    view: ScreenCustomViewModel,
    stateDelegate: MutableState<TextFieldValue>
) {
    // Sync searchText from ViewModel to TextFieldValue only if different
    if(view.searchText != stateDelegate.value.text) {
        stateDelegate.value = stateDelegate.value.copy(text = view.searchText)
    }
}

suspend fun syncSearchText(
    view: ScreenHistoryViewModel,
    state: MutableState<TextFieldValue>,
){
    if(view.searchText!=state.value.text){
        state.value = state.value.copy(text = view.searchText)
    }
}
