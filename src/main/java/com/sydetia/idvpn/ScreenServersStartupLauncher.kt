/*
 * Starts the ad-loading routine on the IO dispatcher, whose individual loads switch to Main.
 * Nothing happens when the activity is null.
 */
package com.sydetia.idvpn

import android.app.Activity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun screenServersStartupLauncher(
    view: ScreenServersViewModel,
    context: Activity?,
    scope: CoroutineScope,
) {
    if (context != null) {
        scope.launch(Dispatchers.IO) {
            screenServersAdsCoroutine(view, context, scope)
        }
    }
}
