/*
 * Calls processReloadList with the given context, but only when antiRobotCheck returns true.
 */
package com.sydetia.idvpn

import android.content.Context

internal suspend fun screenServersProcessReloadCoroutine(view: ScreenServersViewModel, context: Context) {
    if (view.antiRobotCheck()) {
        view.processReloadList(context)
    }
}
