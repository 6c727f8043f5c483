/*
 * Calls updateFilterByLocation with an empty string, but only when antiRobotCheck returns true.
 */
package com.sydetia.idvpn

internal suspend fun screenServersFilterCoroutine(view: ScreenServersViewModel) {
    if (view.antiRobotCheck()) {
        view.updateFilterByLocation("")
    }
}
