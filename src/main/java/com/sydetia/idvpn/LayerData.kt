/*
 * Holds an image id with a float-array matrix and per-axis scale factors.
 */
package com.sydetia.idvpn

data class LayerData(
    val imageId: Int,
    val matrix: FloatArray,
    val scaleX: Float,
    val scaleY: Float
)
