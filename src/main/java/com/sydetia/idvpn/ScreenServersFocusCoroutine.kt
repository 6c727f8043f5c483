/*
 * When showSearch is true, waits 100 ms and then asks focusRequester to take focus.
 */
package com.sydetia.idvpn

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

internal suspend fun screenServersFocusCoroutine(view: ScreenServersViewModel, focusRequester: FocusRequester) {
    if (view.showSearch) {
        delay(100L)
        focusRequester.requestFocus()
    }
}
