/*
 * Renders one tappable server entry: a latency figure over an "ms" label, a country flag, and
 * three single-line texts for host, score with endpoint and speed, and location with description.
 * The flag resource is looked up from the country code and cached, while the latency string drives
 * the colour of both the latency figure and the host label through Utils.getPingColor. A click
 * anywhere in the row calls onItemClick. A thin divider is then emitted after the row.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sydetia.idvpn.Utils
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.surfaceColor

@Composable
fun ListServers(data: ListServersData, latency: String, onItemClick: () -> Unit) {
    val context = LocalContext.current
    // Keyed on data.cc, so the flag lookup reruns only when the country code changes, not on every
    // recomposition such as a latency update.
    val flagResId = remember(data.cc) { Utils.getFlag(context, data.cc) }
    // Remembered so the press state behind the ripple survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val ripple = ripple(color = surfaceColor)

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable(
                indication = ripple,
                interactionSource = interactionSource,
                onClick = { onItemClick() }
            )
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        Column(horizontalAlignment = Alignment.End) {
            Text(latency, color = Utils.getPingColor(latency), fontSize = 12.sp, textAlign = TextAlign.Right)
            Text("ms", color = foregroundColor2, fontSize = 10.sp, textAlign = TextAlign.Right)
        }
        HSpacer(8.dp)
        // Crop fills the fixed 72x48 box and trims overflow, and the border uses the same rounded
        // shape as the clip so the edges line up.
        Image(
            painter = painterResource(flagResId),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .width(72.dp)
                .height(48.dp)
                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
        )
        HSpacer(8.dp)
        // Weight 1f gives this column all the remaining width, which is what lets the one-line
        // ellipsis take effect.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // For type "GP" the label is the hostname, with " [::]" appended when the endpoint
            // holds a colon. Other types show protocol and port: with tcp true, hostname "vpn1"
            // and tport 443, the label is "[T] vpn1:443", otherwise uport with "[U]".
            var hostname = ""
            if (data.type == "GP") {
                hostname = data.hostname
                if (data.endpoint.contains(":")) {
                    hostname = data.hostname + " [::]"
                }
            }
            else {
                hostname =
                if (data.tcp) "[T] ${data.hostname}:${data.tport}"
                else "[U] ${data.hostname}:${data.uport}"
            }

            Text(
                hostname,
                color = Utils.getPingColor(latency),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                "${data.score} → ${data.endpoint} ~${data.speed}Mbps",
                color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Keeps the text after the first hyphen, trimmed, so "JP - Tokyo" gives "Tokyo". With
            // no hyphen, the whole location is shown.
            Text(
                "${data.location.substringAfter("-").trim()} ~ ${data.description}",
                color = foregroundColor2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
    // The divider sits outside the Row, so it is laid out by the caller's container below the row.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
}
