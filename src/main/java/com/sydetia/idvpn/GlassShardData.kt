/*
 * Pairs a shard's outline path with its center point.
 */
package com.sydetia.idvpn

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

data class GlassShardData(
    val center: Offset,
    val path: Path
)
