/*
 * Calls pingServer for one server, then hands trigger a confirm dialog. The dialog's message is
 * built from the server's endpoint, speed, city and description, joined by a <br> tag. Select runs
 * ScreenServersSelectServerAction for that entry, and Cancel does nothing.
 */
package com.sydetia.idvpn

import android.content.Context

import com.sydetia.idvpn.ui.ext.ListServersData
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType

internal class ScreenServersServerDialogAction(
    private val view: ScreenServersViewModel,
    private val data: ListServersData,
    private val trigger: (dialog: LocalDialogData) -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        view.pingServer(data.id)
        // Takes the part after the first hyphen, so "Germany - Berlin" gives "Berlin". With no
        // hyphen this is null, and the template prints "null".
        val citySubString = data.location
            .split("-")
            .getOrNull(1)
            ?.trim()
        trigger(
            LocalDialogData(
                message = 
                    "→ " +
                    (if (data.endpoint.length > 16) {
                        // An endpoint longer than 16 characters is cut to its first 16, followed
                        // by "...".
                        data.endpoint.take(16) + "... ~${data.speed}Mbps"
                    } else {
                        data.endpoint + " ~${data.speed}Mbps"
                    }) +
                    "<br>→ $citySubString ~ ${data.description}",
                positiveText = "Select" + if (!view.isZeroAds(context)) " (ads)" else "",
                negativeText = "Cancel",
                title = if (data.dualstack == "IPv6") data.hostname + " [::]" else data.hostname,
                titleIcon = Utils.getFlag(context, data.cc),
                onPositiveClick = ScreenServersSelectServerAction(view, context, data),
                onNegativeClick = ScreenServersNoOp,
                type = LocalDialogType.CONFIRM,
            )
        )
    }
}
