/*
 * Pairs a cc string with an optional Int flag and display text.
 */
package com.sydetia.idvpn.ui.ext

data class DialogFilterByCcData(
    val cc: String,
    val flag: Int? = null,
    val text: String
)
