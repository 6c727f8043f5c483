/*
 * Forwards every call, whatever Boolean it receives, to toggleAppSelection with the stored context
 * and app.
 */
package com.sydetia.idvpn

import android.content.Context

internal class ToggleAppSelection(
    private val viewModel: ScreenAppFilterViewModel,
    private val context: Context,
    private val app: ScreenAppFilterData,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        viewModel.toggleAppSelection(context, app)
    }
}
