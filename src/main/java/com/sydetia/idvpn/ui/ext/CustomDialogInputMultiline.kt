/*
 * Shows a modal dialog where the user edits a multi-line block of text that starts from a given
 * string and is capped at a maximum length. The caller supplies the starting text, a title, an
 * HTML message and optional negative and positive actions. The edited text lives only in the
 * dialog's local state and leaves it only through the positive callback. A back press or an
 * outside tap goes to the negative callback unless the dialog is forced, and focus jumps into the
 * text field as soon as the dialog appears.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.sydetia.idvpn.ui.theme.surfaceColor

/**
 * A button is shown only when both its label and its callback are given. Neither button closes the
 * dialog by itself, so the caller must remove it from composition inside the callback.
 */
@Composable
fun DialogInputMultiline(
    input: String,
    inputMax: Int = 1000,
    isForceDialog: Boolean = false,
    message: String,
    negativeColor: Color = com.sydetia.idvpn.ui.theme.negativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.idvpn.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String
) {
    // The same FocusRequester is kept across recompositions because both the launched effect and
    // the text field's modifier must refer to this one instance.
    val focusRequester = remember { FocusRequester() }

    // When the dialog is forced, or when no negative callback is given, a dismiss request does
    // nothing and the dialog stays up until the caller removes it.
    Dialog(
        onDismissRequest = {
            if (!isForceDialog && onNegativeClick != null) {
                onNegativeClick()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ) {
        // Keyed on Unit, this runs once when the dialog's content enters composition and moves
        // focus into the text field. The focusRequester is attached to that field's modifier, so
        // the two must stay together.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
        // Because the platform default width is turned off, the card spans the full window width
        // minus 16dp on each side.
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
            border = BorderStroke(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outlineVariant
            )
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Long titles are cut after two lines with an ellipsis instead of pushing the
                    // message and field down.
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }

                VSpacer()
                // The message is parsed as HTML, so simple tags render as styled spans, while
                // plain text shows unchanged.
                Text(
                    text = AnnotatedString.fromHtml(message),
                    fontSize = 14.sp
                )
                VSpacer()

                val text = remember(input) {
                    mutableStateOf(
                        TextFieldValue(
                            text = input,
                            selection = TextRange(input.length)
                        )
                    )
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                        .padding(16.dp)
                ) {
                    // Any edit that would make the text longer than inputMax is dropped whole
                    // rather than trimmed. With the default 1000, a paste that would give 1005
                    // characters leaves the previous value untouched. Equal min and max lines give
                    // the field a fixed five-line height, and longer text scrolls inside it.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { newText ->
                            if (newText.text.length <= inputMax) {
                                text.value = newText
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester),
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text
                        ),
                        minLines = 5,
                        maxLines = 5,
                        decorationBox = { innerTextField ->
                            Box {
                                // Placeholder shown while the field is empty
                                if (text.value.text.isEmpty()) {
                                    // The placeholder is drawn under innerTextField in the same
                                    // Box, so the cursor still shows on top while the field is
                                    // empty.
                                    Text(
                                        text = "10.0.0.0/8; 172.16.0.0/12; 192.168.0.0/16; 2401::1;...",
                                        style = TextStyle(
                                            color = surfaceColor,
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                // BasicTextField requires its decoration box to call
                                // innerTextField exactly once, or the editable text is not drawn.
                                innerTextField()
                            }
                        },
                        cursorBrush = SolidColor(value = MaterialTheme.colorScheme.primary)
                    )
                }

                HLSpacer()

                // Two buttons
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    // SpaceEvenly spreads whichever buttons are present across the row, so a
                    // single button ends up centred.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The callback is passed straight through, so a tap runs it with no extra
                        // handling and nothing is closed here.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(onClick = onNegativeClick) {
                                Text(
                                    text = negativeText,
                                    color = negativeColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }

                        // This spacer depends only on the two labels, not on the callbacks, so it
                        // appears whenever both labels are set.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }

                        if (positiveText != null && onPositiveClick != null) {
                            // The current field text is read when the tap happens, so the callback
                            // receives every accepted edit, and this text never exceeds inputMax.
                            TextButton(onClick = {
                                onPositiveClick(text.value.text)
                            }) {
                                Text(
                                    text = positiveText,
                                    color = positiveColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
