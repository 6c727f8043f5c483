package com.sydetia.idvpn.ui.ext

//用于对话框选择
data class DialogSelectData(
    val title: String,
    val value: String
)
