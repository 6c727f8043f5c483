/*
 * One row of the app filter list, holding the icon, label, package and checked state.
 */
package com.sydetia.idvpn

import android.graphics.drawable.Drawable

data class ScreenAppFilterData(
    val appIcon: Drawable?,
    val appName: String,
    val isChecked: Boolean = false,
    val packageName: String,
)
