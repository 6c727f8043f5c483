/*
 * Waits three seconds, then sets navigateToScreen to "servers", matching the success path.
 */
package com.sydetia.idvpn

import kotlinx.coroutines.delay

suspend fun initFailedNavigation(model: ScreenLoadingViewModel) {
    delay(3000)
    model.navigateToScreen = "servers"
}
