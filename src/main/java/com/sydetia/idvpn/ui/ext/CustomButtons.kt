package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1

/**
 * A full-width text button; in a column of width IntrinsicSize.Max all of them get the widest
 * label's width.
 */
@Composable
fun FullWidthButton(onClick: () -> Unit, text: String) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = foregroundColor1, contentColor = backgroundColor1)
    ) {
        Text(text = text)
    }
}
