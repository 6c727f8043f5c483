/*
 * Calls clearCustom with the context only when antiRobotCheck returns true; otherwise does
 * nothing.
 */
package com.sydetia.idvpn

import android.content.Context

suspend fun clearCustomAfterCheck(
    viewModel: ScreenAppFilterViewModel,
    context: Context,
) {
    if (viewModel.antiRobotCheck()) viewModel.clearCustom(context)
}
