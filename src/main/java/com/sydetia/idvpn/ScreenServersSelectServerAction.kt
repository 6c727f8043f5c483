/*
 * Callback for the dialog's positive button that selects the server from the captured list entry.
 */
package com.sydetia.idvpn

import android.content.Context

import com.sydetia.idvpn.ui.ext.ListServersData

internal class ScreenServersSelectServerAction(
    private val view: ScreenServersViewModel,
    private val context: Context,
    private val data: ListServersData,
) : (String) -> Unit {
    /**
     * The String argument is ignored, and the id always comes from data.
     */
    override fun invoke(it: String) {
        view.selectServer(context, data.id)
    }
}
