/*
 * The first call suspends one second, then marks maps rendered; later calls return at once.
 */
package com.sydetia.idvpn

import kotlinx.coroutines.delay

suspend fun mapsRenderedDelay(viewModel: ScreenDashboardViewModel) {
    if (!viewModel.mapsRendered) {
        delay(1000)
        viewModel.mapsRendered = true
    }
}
