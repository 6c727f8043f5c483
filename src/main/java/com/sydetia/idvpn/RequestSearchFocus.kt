package com.sydetia.idvpn

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

suspend fun requestSearchFocus(
    viewModel: ScreenAppFilterViewModel,
    focusRequester: FocusRequester,
) {
    if (viewModel.showSearch) {
        // Waits 100 ms before asking for focus, and only while search is shown.
        delay(100)
        focusRequester.requestFocus()
    }
}
