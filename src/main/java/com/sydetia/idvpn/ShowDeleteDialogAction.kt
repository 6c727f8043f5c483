/*
 * Pings the record's server, then opens a confirm dialog for it. The Select button chooses the
 * server through SelectServerAction. Cancel does nothing through CancelDeleteAction. Delete this!
 * goes to ConfirmDeleteAction, which launches the checked deletion in the supplied scope.
 */
package com.sydetia.idvpn

import android.content.Context
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import kotlinx.coroutines.CoroutineScope

internal class ShowDeleteDialogAction(
    private val record: ScreenHistoryData,
    private val view: ScreenCustomViewModel,
    private val localDialog: (LocalDialogData) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope
) : () -> Unit {
    override fun invoke() {
        val server = record.server
        view.pingServer(record.uuid)
        // Endpoints longer than 16 characters are cut in the title, so a 20-character endpoint
        // shows its first 16 characters plus "..." while a 16-character one shows whole; an IPv6
        // dual-stack server's hostname gets a " [::]" suffix.
        localDialog(
            LocalDialogData(
                title = "→ ${server.endpoint.take(16).plus("...").takeIf { server.endpoint.length > 16 } ?: server.endpoint}",
                positiveText = "Select",
                negativeText = "Cancel",
                neutralText = "Delete this!",
                message = if (server.dualstack == "IPv6") "${server.hostname} [::]" else server.hostname,
                titleIcon = Utils.getFlag(context, server.cc),
                onNegativeClick = CancelDeleteAction,
                onNeutralClick = ConfirmDeleteAction(scope, view, context, record),
                onPositiveClick = SelectServerAction(view, context, record),
                type = LocalDialogType.CONFIRM,
            )
        )
    }
}
