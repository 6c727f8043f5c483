/*
 * Clears the view model's data only when antiRobotCheck returns true.
 */
package com.sydetia.idvpn

import android.content.Context

internal suspend fun clearDataAfterCheck(
    view: ScreenCustomViewModel,
    context: Context
) {
    if (view.antiRobotCheck()) {
        view.clearData(context)
    }
}
