/*
 * Renders one history row in a lazy list. Clicking the row pings that server and opens a confirm
 * dialog whose positive action reselects it through the view model. The displayed latency prefers
 * the view model's latencyMap entry for the item's uuid and falls back to the latency stored on
 * the server.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.sydetia.idvpn.ui.ext.ListHistory
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType

class ScreenHistoryItemContent(
    private val items: List<ScreenHistoryData>,
    private val view: ScreenHistoryViewModel,
    private val trigger: (LocalDialogData) -> Unit,
    private val context: Context,
){
    @Composable
    operator fun LazyItemScope.invoke(
        index: Int,
    ) {
        val data = items[index]
        val latencyMap = view.latencyMap
        val latency = latencyMap.get(data.uuid)?:data.server.latency
        ListHistory(
            data = data,
            latency = latency,
            onItemClick = {
                val server = data.server
                view.pingServer(data.uuid)
                val message = buildString {
                    val endpoint = server.endpoint.let {
                        // Endpoints longer than 16 characters are cut to 16 and followed by "...",
                        // so a 20-character endpoint shows its first 16.
                        if(it.length>16){
                            it.take(16)+"..."
                        }else it
                    }
                    // A cc of "__" gets only the endpoint line; any other cc adds a second line,
                    // joined with <br>, holding speed, location and description.
                    if(server.cc=="__") append("→ $endpoint")
                    else{
                        // Uses the second hyphen-separated part of the location, so "Asia - Tokyo"
                        // gives "Tokyo"; a location with no hyphen is shown whole.
                        val location = server.location.split("-").getOrNull(1)?.trim()?:server.location
                        append("→ $endpoint ~${server.speed}Mbps<br>→ $location ~ ${server.description}")
                    }
                }
                trigger(LocalDialogData(
                    forceMessageMaxLines = 3,
                    message = message,
                    negativeText = "Cancel",
                    onNegativeClick = {},
                    positiveText = "Reselect",
                    onPositiveClick = {
                        view.selectServer(context,data.uuid)
                    },
                    title = if(server.dualstack=="IPv6") "${server.hostname} [::]" else server.hostname,
                    titleIcon = Utils.getFlag(context,server.cc),
                    type = LocalDialogType.CONFIRM,
                ))
            }
        )
    }
}
