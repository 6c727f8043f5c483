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

internal class SearchBackspaceHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val view: ScreenCustomViewModel,
    private val stateDelegate: MutableState<TextFieldValue>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    /**
     * Backspace on an already empty search field closes search: focus is dropped, the keyboard is
     * hidden if present, and the event is consumed. Any other key, key-up, or non-empty text
     * returns false so the field handles it normally.
     */
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        if(
            keyEvent.type == KeyEventType.KeyDown
            && keyEvent.key == Key.Backspace
            && stateDelegate.value.text.isEmpty()
        ) {
            focusManager.clearFocus()
            keyboardController?.hide()
            view.showSearch = false
            return true
        }
        return false
    }
}
