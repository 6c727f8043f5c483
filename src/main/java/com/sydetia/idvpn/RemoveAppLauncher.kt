/*
 * Packages one app's removal as a no-argument callback whose invocation launches
 * removeCustomAfterCheck in the given coroutine scope.
 */
package com.sydetia.idvpn

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveAppLauncher(
    private val scope: CoroutineScope,
    private val viewModel: ScreenAppFilterViewModel,
    private val context: Context,
    private val app: ScreenAppFilterData,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the check and removal run later inside the scope's coroutine.
        scope.launch { removeCustomAfterCheck(viewModel, context, app) }
    }
}
