package com.sydetia.idvpn

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Neutral-button ("Delete this!") callback for the delete dialog; the dialog callback is not
 * suspending, so the suspending check-and-delete is launched in the given scope.
 */
internal class ConfirmDeleteAction(
    private val scope: CoroutineScope,
    private val view: ScreenCustomViewModel,
    private val context: Context,
    private val record: ScreenHistoryData
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            deleteAfterCheck(view, context, record)
        }
    }
}
