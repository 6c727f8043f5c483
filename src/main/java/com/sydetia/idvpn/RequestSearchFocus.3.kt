package com.sydetia.idvpn

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun requestSearchFocus(
    view: ScreenHistoryViewModel,
    focusRequester: FocusRequester,
){
    if(view.showSearch){
        // Waits briefly before requesting focus; skipped entirely while search is hidden.
        delay(100)
        focusRequester.requestFocus()
    }
}
