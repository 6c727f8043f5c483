package com.sydetia.idvpn

import android.content.Context

/**
 * Positive-button ("Select") callback; the String argument is ignored and the server is chosen
 * by the record's uuid.
 */
internal class SelectServerAction(
    private val view: ScreenCustomViewModel,
    private val context: Context,
    private val record: ScreenHistoryData
) : (String) -> Unit {
    override fun invoke(it: String) {
        view.selectServer(context, record.uuid)
    }
}
