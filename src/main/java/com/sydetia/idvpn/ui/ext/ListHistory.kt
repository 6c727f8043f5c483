/*
 * Draws one clickable entry of a connection-history list for a single ScreenHistoryData record,
 * followed by a thin divider. The row shows the latency and its unit on the left, the server's
 * flag in the middle, and three lines of server text on the right. The latency string sets the
 * colour of both the number and the server label, and a tap is passed straight to onItemClick.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydetia.idvpn.ScreenHistoryData
import com.sydetia.idvpn.Utils
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.surfaceColor

@Composable
fun ListHistory(data: ScreenHistoryData,latency: String,onItemClick: () -> Unit){
    val ctx = LocalContext.current
    // The flag lookup is remembered per country code, so Utils.getFlag runs again only when cc
    // changes; its result goes to painterResource, so it must be a drawable resource id.
    val flag = remember(data.server.cc) { Utils.getFlag(ctx, data.server.cc) }

    // Remembering the interaction source keeps one instance across recompositions, so the ripple
    // state is not reset on redraw.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(color = surfaceColor),
                onClick = { onItemClick() }
            )
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
        ,verticalAlignment = Alignment.CenterVertically
    ) {
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = latency, color = Utils.getPingColor(latency),
                fontSize = 12.sp, textAlign = TextAlign.Right)
            Text(
                text = "ms", color = foregroundColor2,
                fontSize = 10.sp, textAlign = TextAlign.Right)
        }
        HSpacer(8.dp)
        // Clipping comes before sizing, and the border uses the same 8dp shape, so the cropped
        // 72x48 image and its outline share rounded corners.
        Image(
            painter = painterResource(flag),
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(72.dp)
                .height(48.dp)
                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        HSpacer(8.dp)
        // Weight 1f gives this column only the width left after the fixed-size parts, so long
        // labels are cut off with an ellipsis instead of widening the row.
        Column(modifier = Modifier.weight(1f)) {
            // For type "GP", the label is the bare hostname, with " [::]" added when dualstack is
            // "IPv6". Other types get a transport prefix and port: with tcp true, hostname "a" and
            // tport 443, it reads "[T] a:443"; otherwise it uses uport, as in "[U] a:51820".
            Text(
                text = if(data.server.type=="GP")  data.server.hostname +
                        if(data.server.dualstack == "IPv6")" [::]" else ""
                       else if (data.server.tcp) "[T] ${data.server.hostname}:${data.server.tport}"
                       else "[U] ${data.server.hostname}:${data.server.uport}",
                color = Utils.getPingColor(latency),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
            Text(
                text = "→ ${data.server.endpoint}",
                color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
            Text(
                text = "→ ${Utils.formatDateTime(data.time)}", color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            )
        }
    }
    // This divider sits outside the Row, so it lands in the caller's layout after every item, the
    // last one included.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}
