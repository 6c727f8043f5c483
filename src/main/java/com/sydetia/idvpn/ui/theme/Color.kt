package com.sydetia.idvpn.ui.theme

import androidx.compose.ui.graphics.Color

// Button and status colours
val positiveColor = Color(0xFF4CAF50)
val negativeColor = Color(0xFFEF5350)
val neutralColor = Color(0xFFFFCA28)

// Dark background with light text
val backgroundColor1 = Color(0xFF121212)
val foregroundColor1 = Color(0xFFECECEC)
val foregroundColor2 = Color(0xFFB0B0B0)
val surfaceColor = Color(0xFF7A7A7A)
