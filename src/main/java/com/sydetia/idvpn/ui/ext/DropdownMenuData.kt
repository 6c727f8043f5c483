package com.sydetia.idvpn.ui.ext

import androidx.compose.ui.graphics.Color

//悬浮菜单数据
data class DropdownMenuData(
    val icon: Int? = null,
    val iconColor: Color = Color.Unspecified,
    val onClick: () -> Unit,  // 点击回调
    val text: String          // 菜单文字
)
