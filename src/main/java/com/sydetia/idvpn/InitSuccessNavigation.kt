/*
 * Waits three seconds, then sets navigateToScreen to "servers", matching the failure path.
 */
package com.sydetia.idvpn

import kotlinx.coroutines.delay

suspend fun initSuccessNavigation(model: ScreenLoadingViewModel) {
    delay(3000)
    model.navigateToScreen = "servers"
}
