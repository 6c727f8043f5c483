/*
 * Shows a modal dialog with a title, an HTML-formatted message, a single-line text field and up to
 * three text buttons, and passes the edited text to the positive callback. The field starts with
 * the given input, with the cursor at the end, and takes focus when the dialog opens. Each edit is
 * filtered before it is stored: text is capped at 64 characters, digit-only in number mode, and
 * pulled to the maximum when a positive maximum is set and the number falls outside it. The dialog
 * never hides itself, because Compose keeps it on screen for as long as the caller composes it, so
 * every callback must remove it if it should close.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1

/**
 * A button appears only when both its text and its click callback are non-null. A forceNumberMax
 * of 0 or less turns off clamping and leaves only the digit filter.
 */
@Composable
fun DialogInput(
    input: String,
    isForceDialog: Boolean = false,
    isForceNumber: Boolean = false, //强制输入数字
    forceNumberMax: Int = 0, //强制输入数字最大值
    message: String,
    negativeColor: Color = com.sydetia.idvpn.ui.theme.negativeColor,
    negativeText: String? = null,
    neutralColor: Color = com.sydetia.idvpn.ui.theme.neutralColor,
    neutralText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onNeutralClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.idvpn.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
) {
    // Remembered so the same requester is shared across recompositions by the text field's
    // modifier and the focus effect.
    val focusRequester = remember { FocusRequester() }

    // Platform default width is turned off so the card can span the window minus its 16dp side
    // padding. When the dialog is forced, dismissal is blocked in two places: the properties
    // ignore back presses and outside taps, and the remembered lambda also skips the negative
    // callback.
    Dialog(
        onDismissRequest = remember(isForceDialog, onNegativeClick) {
            {
                if (!isForceDialog) {
                    onNegativeClick?.invoke()
                }
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false)
    ) {
        // Runs in the dialog window's own composition, so the text field below is attached to
        // the focusRequester by the time the effect runs.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor1.copy(alpha = 0.95f),
                contentColor = foregroundColor1
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Keyed on input, so when the caller passes a different input the field is reset
                // to it and any unsent edits are lost; the selection is collapsed to the end, so
                // "abc" puts the cursor at 3.
                var inputState = remember(input) {
                    mutableStateOf(
                        TextFieldValue(
                            text = input,
                            selection = TextRange(input.length)
                        )
                    )
                }
                // Title
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                // Message
                VSpacer()
                // The message is parsed as HTML, so markup renders as styled text and plain text
                // shows unchanged.
                Text(
                    text = AnnotatedString.fromHtml(htmlString = message),
                    fontSize = 14.sp
                )

                // Input
                VSpacer()
                // One colour is shared by the border, the typed text and the cursor.
                val highlight = MaterialTheme.colorScheme.primary
                Box (
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            width = 1.dp,
                            color = highlight,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp)
                ) {
                    BasicTextField(
                        value = inputState.value,
                        onValueChange = remember(isForceNumber, forceNumberMax, inputState) {
                            {
                                // A rejected edit leaves the state untouched, so the keystroke or
                                // paste is dropped. In number mode, pasting "12a" changes nothing,
                                // and any edit that would make the text 65 characters long is
                                // ignored. Empty text passes this check because all() is true on
                                // an empty string.
                                if (it.text.all { c -> if (isForceNumber) c.isDigit() else true }
                                    && it.text.length <= 64) {
                                    // Empty text skips clamping, so the user can clear the field
                                    // even when a maximum is set; the positive button then sends
                                    // "".
                                    if (isForceNumber && forceNumberMax > 0 && it.text.isNotEmpty()) {
                                        // Any value outside 1..forceNumberMax, including 0, a
                                        // leading-zero "0", or digits too long for toIntOrNull
                                        // (which yields null, then 0), is replaced with the max
                                        // itself rather than rejected. With max 100, typing "250"
                                        // leaves "100" with the cursor at its end.
                                        if ((it.text.toIntOrNull() ?: 0) in 1 .. forceNumberMax) {
                                            // An in-range value keeps the user's own
                                            // TextFieldValue, including where the cursor and
                                            // selection sit.
                                            inputState.value = it
                                        } else {
                                            inputState.value = it.copy(
                                                text = forceNumberMax.toString(),
                                                selection = TextRange(forceNumberMax.toString().length)
                                            )
                                        }
                                    } else {
                                        // Used without a maximum, in text mode, or for empty text.
                                        inputState.value = it
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        textStyle = TextStyle(
                            color = highlight,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (isForceNumber) KeyboardType.Number else KeyboardType.Text
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(highlight)
                    )
                }

                // Positive & Negative buttons
                HLSpacer()
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The negative button calls the caller's lambda directly and does not
                        // check isForceDialog, so it stays active in a forced dialog.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(
                                onClick = onNegativeClick
                            ) {
                                Text(
                                    text = negativeText,
                                    color = negativeColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }
                        // The spacer depends only on both texts being present, not on their
                        // callbacks.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }
                        if (positiveText != null && onPositiveClick != null) {
                            TextButton(
                                onClick = remember(onPositiveClick, inputState) {
                                    { onPositiveClick.invoke(inputState.value.text) }
                                }
                            ) {
                                Text(
                                    text = positiveText,
                                    color = positiveColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }
                    }
                    // The neutral button sits on its own line below the negative and positive row,
                    // centred, which overrides the column's end alignment.
                    if (neutralText != null && onNeutralClick != null) {
                        TextButton(
                            modifier = Modifier.align(Alignment.CenterHorizontally),
                            onClick = onNeutralClick
                        ) {
                            Text(
                                text = neutralText,
                                color = neutralColor,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                    }
                }
            }
        }
    }
}
