/*
 * Builds the renderer for one row of an app-filter list. Given an index, it shows the app's icon,
 * name and package name, an optional delete button, an on/off switch and a divider. The function
 * does not draw anything itself: it returns a composable lambda that the caller runs once per
 * index. The view model supplies the blacklist that forces a row's switch off. RemoveAppLauncher
 * and ToggleAppSelection handle the clicks, using the same view model, context and item.
 */
package com.sydetia.idvpn

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.surfaceColor
import kotlinx.coroutines.CoroutineScope

/**
 * The returned lambda captures items, view, context and scope, so every row built from it reads
 * the list and view model passed in here.
 */
@Composable
fun LazyItemScope.AppFilterItemContent(
    items: List<ScreenAppFilterData>,
    view: ScreenAppFilterViewModel,
    context: Context,
    scope: CoroutineScope
): @Composable (Int) -> Unit {
    // The index must lie in 0 until items.size; any other value makes items[index] throw.
    return { index: Int ->
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 黑名单中的应用不可切换
            val disable = view.blackList.contains(item.packageName)
            // Items without their own icon fall back to the app_icon drawable. If that lookup also
            // yields null, no image is drawn but the spacer after it still is.
            val icon =
                item.appIcon ?: ContextCompat.getDrawable(context, R.drawable.app_icon)
            // The drawable is rasterized to 96x96 ARGB_8888 pixels and then drawn scaled to 48dp.
            val bitmap =
                icon?.toBitmap(width = 96, height = 96, config = Bitmap.Config.ARGB_8888)?.asImageBitmap()
            bitmap?.let {
                // 应用图标
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp)
                )
            }
            HSpacer(8.dp)
            // weight(1f) gives the text column all leftover width, which pushes the delete icon
            // and switch to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 应用名称
                Text(
                    item.appName,
                    color = foregroundColor2,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // The package name is a second, smaller line, cut with an ellipsis like the name.
                Text(
                    item.packageName,
                    color = surfaceColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
            }
            HSpacer(8.dp)
            // The delete button appears only when appName is exactly ".Custom".
            if (item.appName == ".Custom") {
                // Clipping to a circle keeps the click ripple round. Each click calls invoke on
                // the RemoveAppLauncher built for this item.
                Icon(
                    painterResource(R.drawable.ic_delete_24dp),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable(
                            onClick = RemoveAppLauncher(
                                scope, view, context, item
                            )::invoke
                        ),
                    tint = MaterialTheme.colorScheme.error
                )
                // This adds the default-width gap before the switch, only when the delete icon is
                // present.
                HSpacer()
            }
            // A blacklisted item always shows off and is disabled, whatever its isChecked value,
            // so it cannot be toggled. Otherwise the switch passes the new state to
            // ToggleAppSelection.
            Switch(if (disable) false else item.isChecked,
                ToggleAppSelection(view, context, item),
                enabled = !disable
            )

        }
        // A thin divider follows every row, including the last one.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
