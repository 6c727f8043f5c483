/*
 * Builds a tap-to-open selector around one local flag: tapping the bordered row sets it, and
 * picking an item or dismissing clears it. The menu is anchored to the Box that holds both the row
 * and the menu.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A bordered field showing selectedItem; a tap opens the list and
 * picking an item closes it and passes the item to onItemSelect. The caller keeps the selection.
 */
@Composable
fun DropdownList(
    itemList: List<String>,
    onItemSelect: (String) -> Unit,
    selectedItem: String
) {
    // Kept with remember, so the open state lives through recomposition but not through a
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    // The Box is the anchor the DropdownMenu opens against, so the list appears at the field.
    Box(modifier = Modifier.fillMaxWidth()) {
        // clickable sits before padding, so the whole bordered area, including the 8 dp inset,
        // takes the tap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                .clickable { expanded = true }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the leftover width, which keeps the arrow at the
            // right end even when the label is long.
            Text(text = selectedItem, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
            Text(text = "▾", color = MaterialTheme.colorScheme.primary)
        }
        // Tapping outside the menu or pressing Back closes it without calling onItemSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty itemList opens an empty menu; duplicate strings appear as separate rows
            // that pass the same value.
            itemList.forEach { item ->
                DropdownMenuItem(text = { Text(text = item) }, onClick = {
                    expanded = false
                    onItemSelect(item)
                })
            }
        }
    }
}
