/*
 * Builds a Material 3 dropdown menu from a list of DropdownMenuData entries, drawn as a rounded,
 * shadowed panel on foregroundColor1 whose width stays between 128 and 256 dp. Each entry becomes
 * a row with an optional icon followed by its text. Tapping a row runs that entry's onClick and
 * then the caller's onDismissRequest, so the menu closes after each selection. The caller controls
 * visibility through expanded.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1

/**
 * onDismissRequest runs both when the menu asks to be dismissed and after every item click.
 */
@Composable
fun DropdownMenu(
    expanded: Boolean,
    items: List<DropdownMenuData>,
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit
) {
    // The shadow uses the same 16 dp rounded shape as the menu so its outline follows the corners,
    // and the 8 dp offset places the menu slightly below its anchor.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier
            .widthIn(min = 128.dp, max = 256.dp)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp)
            )
            .background(color = foregroundColor1),
        offset = DpOffset(0.dp, 8.dp),
        shape = RoundedCornerShape(16.dp),
        content = {
            items.forEachIndexed { index, item ->
                DropdownMenuItem(text = {
                    Row(
                        modifier = Modifier.padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon and its spacer appear only together, so rows without an icon
                        // keep their text flush left.
                        if (item.icon != null) {
                            // takeOrElse falls back to backgroundColor1 when iconColor is
                            // Color.Unspecified.
                            Icon(
                                painter = painterResource(item.icon),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = item.iconColor.takeOrElse { backgroundColor1 }
                            )
                            HSpacer(8.dp)
                        }
                        Text(
                            text = item.text,
                            color = backgroundColor1
                        )
                    }
                }, onClick = {
                    item.onClick()
                    onDismissRequest()
                })
                // With three items, dividers follow indices 0 and 1 but not index 2, which is
                // lastIndex. An empty list draws no rows.
                if (index < items.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
                        thickness = 1.dp,
                        color = Color(0xFF909090)
                    )
                }
            }
        })
}
