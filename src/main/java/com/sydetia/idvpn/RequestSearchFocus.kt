/*
 * Three overloads, one per screen view model, move focus to the search field when that model's
 * showSearch is true, each waiting 100 ms first; when showSearch is false, focus stays where it
 * is.
 */
package com.sydetia.idvpn

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

suspend fun requestSearchFocus(
    viewModel: ScreenAppFilterViewModel,
    focusRequester: FocusRequester,
) {
    if (viewModel.showSearch) {
        // The pause comes before requestFocus, so the field shown by showSearch gets time to be
        // composed before its requester is used.
        delay(100)
        focusRequester.requestFocus()
    }
}

internal suspend fun requestSearchFocus(
    view: ScreenCustomViewModel,
    focusRequester: FocusRequester
) {
    if (view.showSearch) {
        // Focus the search field after a short delay
        delay(100)
        focusRequester.requestFocus()
    }
}

suspend fun requestSearchFocus(
    view: ScreenHistoryViewModel,
    focusRequester: FocusRequester,
){
    if(view.showSearch){
        delay(100)
        focusRequester.requestFocus()
    }
}
