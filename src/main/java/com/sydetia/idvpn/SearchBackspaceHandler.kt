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

/**
 * Key handler for the search field that closes search when backspace hits an empty field.
 */
private class SearchBackspaceHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val viewModel: ScreenAppFilterViewModel,
    private val state: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        onKeyEvent(event)

    // Backspace on an empty search field closes the search.
    private fun onKeyEvent(event: KeyEvent): Boolean {
        // Only the key-down of backspace counts, so the matching key-up never closes search twice.
        if (event.type == KeyEventType.KeyDown &&
            event.key == Key.Backspace &&
            state.value.text.isEmpty()
        ) {
            // Focus is cleared and the keyboard hidden before search is turned off.
            focusManager.clearFocus()
            keyboardController?.hide()
            viewModel.showSearch = false
            // True consumes the event; any other key goes on to the field.
            return true
        }
        return false
    }
}
