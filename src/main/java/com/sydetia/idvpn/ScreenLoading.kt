/*
 * Shows a startup loading screen while a view model does its setup, and carries out the requests
 * that the view model exposes as state. On first composition it passes the hosting Activity and
 * viewMain to the model's initialize. Separate effects then watch the pending dialog, navigation
 * target and finish flag, and act on each one. Dialog and navigation values are cleared after use,
 * so each is handled once. Back presses depend on whether ad SDK initialization has started. The
 * layout stacks a cropped background image, a nearly opaque overlay, centred branding with a
 * spinner, and a footer line.
 */
package com.sydetia.idvpn

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.idvpn.ui.ext.VSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.theme.positiveColor

@Composable
fun ScreenLoading(
    navController: NavController,
    viewMain: viewMain,
) {
    val model: ScreenLoadingViewModel =
        viewModel()

    val triggerDialog =
        LocalDialogTrigger.current

    val context: Context =
        LocalContext.current

    // Keyed on Unit, so initialization runs once for each time this composable enters composition;
    // if the context is not an Activity, initialization is skipped entirely.
    LaunchedEffect(Unit) {
        (context as? Activity)?.run {
            model.initialize(this, viewMain)
        }
    }

    // Re-runs whenever localDialogData changes; after handing the value to the dialog trigger it
    // asks the model to clear it, so that value counts as consumed.
    LaunchedEffect(model.localDialogData) {
        model.localDialogData?.let {
            triggerDialog(it)
            model.clearLocalDialogData()
        }
    }

    // A null or empty target does nothing, and an empty string is left in place rather than
    // cleared; only a non-empty route navigates and is then cleared.
    LaunchedEffect(model.navigateToScreen) {
        model.navigateToScreen
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Utils.navigateToScreen(navController, it, true)
                model.clearNavigateToScreen()
            }
    }

    // The current flag value is the effect key, so the effect restarts on every change; the flag
    // is read again inside, so a false value does nothing and only true finishes the activity
    // task.
    model.finishAffinity.let {
        LaunchedEffect(it) {
            if (model.finishAffinity)
                (context as? Activity)
                    ?.finishAffinity()
        }
    }

    // Until the ad SDK is initialized, back closes the app; afterwards it only sends the task to the background.
    BackHandler(true) {
        if (model.adSdkInitStarted.get())
            (context as? Activity)
                ?.moveTaskToBack(true)
        else
            model.finishAffinity()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(R.drawable.app_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // matchParentSize makes this overlay cover exactly the outer Box at 95% black, so the
        // background image shows only faintly behind the content.
        Box(
            Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.95f))
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = null,
                modifier = Modifier.size(128.dp)
            )
            VSpacer(32.dp)
            Text(
                text = "INDONESIA",
                color = positiveColor,
                fontSize = 36.sp,
                textDecoration = TextDecoration.Underline
            )
            Text(
                text = "VPN PROXY EXTREME",
                color = positiveColor,
                fontSize = 24.sp,
            )
            VSpacer(32.dp)
            CircularProgressIndicator(
                modifier = Modifier.size(64.dp),
                color = positiveColor,
                strokeWidth = 8.dp,
                trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)
            )
        }
        // Aligned to the bottom centre of the outer Box rather than placed in the centred Column,
        // so it stays at the screen edge whatever the height of the centred content.
        Text(
            text = "Enabling Private DNS will help secure your queries!\nCopyright © 2008~2026 Example Studio. All rights reserved.",
            modifier = Modifier
                .padding(bottom = 8.dp)
                .align(Alignment.BottomCenter),
            fontSize = 8.sp,
            color = positiveColor,
            textAlign = TextAlign.Center
        )
    }
}
