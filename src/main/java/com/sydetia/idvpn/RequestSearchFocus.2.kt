package com.sydetia.idvpn

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun requestSearchFocus(
    view: ScreenCustomViewModel,
    focusRequester: FocusRequester
) {
    // No focus is requested while the search field is hidden.
    if (view.showSearch) {
        // Focus the search field after a short delay
        delay(100)
        focusRequester.requestFocus()
    }
}
