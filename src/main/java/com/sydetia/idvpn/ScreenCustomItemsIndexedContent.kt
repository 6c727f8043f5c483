/*
 * Draws one row of a lazy history list by index, passing the entry, its latency and a click action
 * that opens a delete dialog through the stored trigger and coroutine scope.
 */
package com.sydetia.idvpn

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.sydetia.idvpn.ui.ext.ListHistory
import com.sydetia.idvpn.ui.ext.LocalDialogData

import kotlinx.coroutines.CoroutineScope

class ScreenCustomItemsIndexedContent(
    private val items: List<ScreenHistoryData>,
    private val view: ScreenCustomViewModel,
    private val trigger: (LocalDialogData) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int){
        // Index must lie within items, or this lookup throws.
        val data = items[index]
        // Measured latency takes precedence over the server's stored value
        val latency = view.latencyMap[data.uuid] ?: data.server.latency
        ListHistory(
            data = data,
            latency = latency,
            onItemClick = remember(data, view, trigger, context, this.scope) {
                ShowDeleteDialogAction(
                    record = data,
                    view = view,
                    localDialog = trigger,
                    context = context,
                    scope = this.scope
                )
            }
        )
    }

}
