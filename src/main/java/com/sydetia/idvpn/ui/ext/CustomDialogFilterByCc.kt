/*
 * Shows a modal dialog where the user ticks a set of option codes from a searchable list and hands
 * the chosen set back through a callback. The search text is held in state and drives a remembered
 * filtered list that matches each option's text and cc, ignoring case. The selection is a separate
 * set of cc strings, seeded once from the caller's set. Filtering therefore changes only which
 * rows are drawn, never which codes stay selected. Back press and outside taps are disabled when
 * the dialog is forced, and the positive button is the only path that reports the selection.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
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
 * Buttons appear only when their texts are non-null, and the negative button also needs
 * onNegativeClick. The callback receives cc values, not the display texts.
 */
@Composable
fun DialogFilterByCc(
    isForceDialog: Boolean = false,
    negativeColor: Color = com.sydetia.idvpn.ui.theme.negativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveFilterClick: ((Set<String>) -> Unit),
    options: List<DialogFilterByCcData>,
    positiveColor: Color = com.sydetia.idvpn.ui.theme.positiveColor,
    positiveText: String? = null,
    selected: Set<String>,
    title: String
) {
    // Used to cap the list at a third of the screen height. For example, an 800dp screen gives a
    // list at most about 264dp tall, so the buttons stay on screen.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp

    // Starts empty each time the dialog enters composition. Plain remember is not saved across
    // configuration changes, so a rotation clears the search.
    var searchText by remember { mutableStateOf("") }
    // Recomputed only when searchText or options change, so a new options list is refiltered even
    // with the same query. For example, the query "id" keeps an option whose cc is "ID" or whose
    // text contains "Id".
    val filteredOptions = remember(searchText, options) {
        if (searchText.isEmpty()) options else {
            options.filter {
                it.text.contains(searchText, true) || it.cc.contains(searchText, true)
            }
        }
    }

    // Keyed on nothing, so a new selected argument is ignored while the dialog stays composed.
    // Updates build new sets with + and -, so the caller's set is never modified.
    var selectedOptions by remember { mutableStateOf(selected) }

    // Remembered so Dialog gets a stable callback. When forced, dismiss requests do nothing. The
    // trailing Unit gives the lambda the () -> Unit type that onDismissRequest expects.
    val onDismiss = remember(isForceDialog, onNegativeClick) {
        {
            if (!isForceDialog) {
                onNegativeClick?.invoke()
            }
            Unit
        }
    }

    // Turning off usePlatformDefaultWidth lets the Card fill the window width minus its 16dp side
    // padding. The back-press and outside-tap flags are the inverse of isForceDialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ) {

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
            Column(modifier = Modifier.padding(16.dp)) {
                // Title
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                VSpacer()

                // Search field
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundColor1)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Mirrors searchText but also keeps the cursor and selection, which a plain
                    // String would lose between edits. The cursor starts at the end of any
                    // existing text.
                    var fieldValue by remember {
                        mutableStateOf(
                            TextFieldValue(
                                searchText, selection = TextRange(searchText.length)
                            )
                        )
                    }

                    // Each edit writes both states: fieldValue drives what the field shows and
                    // searchText drives filteredOptions. If either write were dropped, the field
                    // and the list would fall out of step.
                    BasicTextField(
                        value = fieldValue,
                        onValueChange = { newValue ->
                            fieldValue = newValue
                            searchText = newValue.text
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is drawn in the same Box as the inner field, so
                                // it sits under the cursor only while the text is empty.
                                if (fieldValue.text.isEmpty()) {
                                    Text(
                                        text = "Search here...",
                                        style = TextStyle(
                                            color = surfaceColor,
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                                        )
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )

                    // The clear mark appears only when there is text. It resets both states
                    // together, so the list goes back to the full options and the placeholder
                    // returns.
                    if (fieldValue.text.isNotEmpty()) {
                        Text(
                            text = "\u2715",
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier
                                .padding(start = 8.dp)
                                .clickable {
                                    fieldValue = TextFieldValue("")
                                    searchText = ""
                                }
                        )
                    }
                }
                VSpacer()

                // Clears the whole selection, including codes hidden by the current search.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            selectedOptions = emptySet()
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shown as ticked exactly when nothing is selected. With onCheckedChange set
                    // to null, taps go to the Row's clickable instead of the box.
                    Checkbox(
                        checked = selectedOptions.isEmpty(),
                        onCheckedChange = null
                    )
                    HSpacer(8.dp)

                    Text(
                        text = "UNCHECK ALL",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 14.sp
                    )
                }

                HLDSpacer(8.dp, 0.5.dp)

                // List of checkboxes
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = screenHeight * 0.33f)
                ) {
                    // Rows are identified for selection by cc, so two options sharing a cc toggle
                    // together. Checked state is read fresh from selectedOptions on each
                    // recomposition.
                    items(filteredOptions) { data ->
                        val checked = data.cc in selectedOptions

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp)
                                .clickable {
                                    // Builds a new set so the state change triggers recomposition.
                                    // For example, with {"A"} selected, tapping row "B" gives
                                    // {"A","B"}, and tapping "A" then gives {"B"}.
                                    selectedOptions =
                                        if (checked) selectedOptions - data.cc else selectedOptions + data.cc
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null onCheckedChange keeps the box from taking taps of its own, so
                            // the whole row acts as one toggle.
                            Checkbox(
                                checked = checked,
                                onCheckedChange = null
                            )

                            // The flag and its leading spacer are drawn only when the option
                            // carries a flag resource. Otherwise the checkbox is followed directly
                            // by the text spacer.
                            if (data.flag != null) {
                                HSpacer(8.dp)

                                Image(
                                    painter = painterResource(data.flag),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .width(36.dp)
                                        .height(24.dp)
                                        .border(
                                            width = 0.5.dp,
                                            color = MaterialTheme.colorScheme.outlineVariant,
                                            shape = RoundedCornerShape(4.dp)
                                        ),
                                    contentScale = ContentScale.Crop
                                )
                            }

                            HSpacer(8.dp)

                            // Allows two lines before ellipsis, so long names stay readable in a
                            // narrow dialog.
                            Text(
                                text = data.text,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                        }
                    }
                }

                HLSpacer()

                // Actions
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Calls onNegativeClick directly, so unlike onDismiss it fires even when
                        // isForceDialog is true. Without a callback the button is hidden even if
                        // negativeText is set.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(onClick = onNegativeClick) {
                                Text(
                                    text = negativeText,
                                    color = negativeColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }

                        // The divider depends only on both texts being set, not on
                        // onNegativeClick.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }

                        if (positiveText != null) {
                            // Passes the current selection as it stands, including codes filtered
                            // out of view. Nothing here hides the dialog, so closing it is up to
                            // the caller.
                            TextButton(onClick = {
                                onPositiveFilterClick(selectedOptions)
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
