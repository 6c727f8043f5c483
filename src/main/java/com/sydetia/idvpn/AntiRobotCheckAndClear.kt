/*
 * Clears the view model's data whenever its anti-robot check reports true.
 */
package com.sydetia.idvpn

import android.content.Context

suspend fun antiRobotCheckAndClear(
    view: ScreenHistoryViewModel,
    context: Context,
){
    if(view.antiRobotCheck()) view.clearData(context)
}
