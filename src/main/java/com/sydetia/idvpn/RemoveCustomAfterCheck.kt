/*
 * Calls removeCustomApp for the given app only when antiRobotCheck returns true.
 */
package com.sydetia.idvpn

import android.content.Context

suspend fun removeCustomAfterCheck(
    viewModel: ScreenAppFilterViewModel,
    context: Context,
    app: ScreenAppFilterData,
) {
    if (viewModel.antiRobotCheck()) viewModel.removeCustomApp(context, app)
}
