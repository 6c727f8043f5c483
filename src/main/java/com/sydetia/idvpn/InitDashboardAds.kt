/*
 * Loads saved preferences right away, then starts dashboard ad loading on the IO dispatcher, but
 * only when an activity is present.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun initDashboardAds(view: ScreenDashboardViewModel, context: Context, activity: Activity?, scope: CoroutineScope) {
    view.loadPrefs(context)
    
    activity?.let {
        scope.launch(Dispatchers.IO) {
            loadDashboardAds(view, it, scope)
        }
    }
}
