/*
 * Handles key events so that Backspace on an empty search field closes the search. It clears
 * focus, hides the software keyboard if one is present, and turns off the view model's showSearch
 * flag.
 */
package com.sydetia.idvpn

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue

class BackspaceClosesSearch(
    val focusManager: FocusManager,
    val keyboardController: SoftwareKeyboardController?,
    val view: ScreenHistoryViewModel,
    val state: MutableState<TextFieldValue>,
): (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown is matched, so the KeyUp of the same press returns false; while text
        // remains, false lets Backspace delete characters as usual.
        if (event.type == KeyEventType.KeyDown && event.key == Key.Backspace && state.value.text.isEmpty()) {
            focusManager.clearFocus()
            keyboardController?.hide()
            view.showSearch = false
            return true
        }
        return false
    }
}
