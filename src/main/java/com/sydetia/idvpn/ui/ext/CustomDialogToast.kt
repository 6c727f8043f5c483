/*
 * Shows a timed message overlay: a launched effect waits out the duration and then calls the
 * latest dismiss callback, while a full-size box pins the styled bubble to the bottom centre. The
 * timer and the drawing share no state.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import kotlinx.coroutines.delay

/**
 * A toast drawn over the screen near its bottom edge. It takes no touches and calls onDismiss
 * itself once duration (ms) has passed. The message is parsed as HTML, like the other dialogs.
 */
@Composable
fun DialogToast(
    message: String,
    duration: Long,
    onDismiss: () -> Unit
) {
    // rememberUpdatedState lets the running timer call the newest onDismiss passed in by a
    // recomposition without restarting; without it the effect would keep the callback captured
    // when it was launched.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Keyed on message and duration: a change to either cancels the pending delay and starts a
    // full wait again, so a second toast shown 1 s into a 3000 ms one stays a further 3000 ms.
    LaunchedEffect(message, duration) {
        delay(duration)
        currentOnDismiss()
    }
    // The padding keeps the bubble 64 dp above the bottom edge and 32 dp in from each side.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 32.dp, vertical = 64.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The background comes before the inner padding, so the rounded bubble also covers the 16
        // by 8 dp space around the text.
        Text(
            text = AnnotatedString.fromHtml(message),
            color = backgroundColor1,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .background(foregroundColor1.copy(alpha = 0.95f), RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
