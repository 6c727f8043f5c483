/*
 * Shows a modal dialog with a title, a scrollable list of choices and an optional negative button.
 * Tapping a row passes that row's DialogSelectData to onItemClick. The dialog never hides itself,
 * so the caller closes it by removing DialogSelect from composition. isForceDialog blocks
 * back-press and outside-tap dismissal, and onDismissRequest then does nothing. Without it, either
 * of those dismissals runs onNegativeClick when one is given.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1

@Composable
fun DialogSelect(
    isForceDialog: Boolean = false,
    items: List<DialogSelectData>,
    negativeColor: Color = com.sydetia.idvpn.ui.theme.negativeColor,
    negativeText: String? = null,
    onItemClick: (DialogSelectData) -> Unit,
    onNegativeClick: (() -> Unit)? = null,
    title: String
) {
     // Platform default width is turned off so the Card can span the screen width less its 16dp
     // side padding.
     Dialog(
        onDismissRequest = { if (!isForceDialog) onNegativeClick?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = Modifier.padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = backgroundColor1.copy(alpha = .95f),
                                             contentColor = foregroundColor1),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Because softWrap is false, a long title does not wrap and is cut off with an
                    // ellipsis.
                    Text(title, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2)
                }
                VSpacer()
                LazyColumn(Modifier.fillMaxWidth()) {
                    items(items) { data ->
                        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp)
                            .fillMaxWidth()
                            .clickable {
                                // The selected item is reported, but the dialog stays open until
                                // the caller stops showing it.
                                onItemClick.invoke(data)
                            }, verticalAlignment = Alignment.CenterVertically) {
                            // The title is parsed as HTML, so any markup in it is shown as styled
                            // text rather than as raw tags.
                            Text(AnnotatedString.fromHtml(data.title),fontSize = 14.sp)
                        }
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    }
                }
                VSpacer()
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                    // The button needs both a label and a callback. With isForceDialog set and no
                    // button, choosing an item is the only way out.
                    if (negativeText != null && onNegativeClick != null) {
                        TextButton(onClick = {
                            onNegativeClick.invoke()
                        }) {
                            Text(negativeText,color = negativeColor,
                                textDecoration = TextDecoration.Underline)
                        }
                    }
                }
            }
        }
    }
 }
