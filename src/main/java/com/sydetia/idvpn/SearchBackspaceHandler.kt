/*
 * Turns a hardware key event into a close-search action: the check reads the field's current text,
 * and on a match clears focus, hides the keyboard and runs the close callback, in that order. The
 * secondary constructors only build that callback from a view model's showSearch flag, so either
 * screen shares one code path.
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

/**
 * Key handler for the search field that closes search when backspace hits an empty field.
 * One class serves the app filter and the custom screens; each constructor turns off its own
 * view model's search.
 */
internal class SearchBackspaceHandler(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val closeSearch: () -> Unit,
    private val state: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
    constructor(
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        viewModel: ScreenAppFilterViewModel,
        state: MutableState<TextFieldValue>,
    ) : this(focusManager, keyboardController, { viewModel.showSearch = false }, state)

    constructor(
        focusManager: FocusManager,
        keyboardController: SoftwareKeyboardController?,
        view: ScreenCustomViewModel,
        stateDelegate: MutableState<TextFieldValue>
    ) : this(focusManager, keyboardController, { view.showSearch = false }, stateDelegate)

    /**
     * Delegating lets an instance be passed directly wherever a KeyEvent-to-Boolean lambda is
     * expected.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return handleKeyEvent(event)
    }

    fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        // Only KeyDown matches, so the KeyUp of the same press is not acted on. The text is read
        // as the press arrives: with "a" typed, the first backspace deletes it and leaves search
        // open; only the next one closes it.
        if(
            keyEvent.type == KeyEventType.KeyDown
            && keyEvent.key == Key.Backspace
            && state.value.text.isEmpty()
        ) {
            focusManager.clearFocus()
            // With a null controller, only the focus is cleared.
            keyboardController?.hide()
            closeSearch()
            // True consumes the event, so the field does not also process this backspace.
            return true
        }
        // False lets the text field handle the key itself, such as deleting a character.
        return false
    }
}
