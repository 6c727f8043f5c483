package com.sydetia.idvpn

/**
 * The two image layers of the shuffled background; layerBot is drawn beneath layerTop.
 */
data class BackgroundData(
    val layerBot: LayerData,
    val layerTop: LayerData
)
