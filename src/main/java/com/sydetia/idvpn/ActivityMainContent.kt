/*
 * Builds the app's root screen. It gets the shared viewMain, keeps the system bar icons light
 * whenever the activity is resumed, and gives every descendant a dialog trigger through
 * LocalDialogTrigger. It draws AppNavigation on a full-screen surface. When the view model reports
 * showDialog, the current localDialogData is drawn by the dialog composable that matches its type.
 * Each button callback first closes the dialog through the view model, then forwards to the
 * callback stored in the data. The second lambda wraps all of this in AppTheme.
 */
package com.sydetia.idvpn

import android.app.Activity
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.sydetia.idvpn.ui.ext.DialogConfirm
import com.sydetia.idvpn.ui.ext.DialogFilterByCc
import com.sydetia.idvpn.ui.ext.DialogInput
import com.sydetia.idvpn.ui.ext.DialogInputMultiline
import com.sydetia.idvpn.ui.ext.DialogInputShare
import com.sydetia.idvpn.ui.ext.DialogSelect
import com.sydetia.idvpn.ui.ext.DialogToast
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.theme.AppTheme
import com.sydetia.idvpn.ui.theme.backgroundColor1

/**
 * Holds the root content as fields that are created once with the object, so the same lambda
 * instances are reused on every composition.
 */
internal object ActivityMainContent {

    /**
     * viewModel() needs a ViewModelStoreOwner in the composition, which an activity's content
     * provides, and it returns the same instance across recompositions.
     */
    @JvmField
    val appContent: @Composable () -> Unit = {
        val vm: viewMain = viewModel()
        val activity = LocalContext.current as? Activity
        val lifecycleOwner = LocalLifecycleOwner.current
        if (activity != null) {
            // Keyed on the lifecycle object, so the effect starts once and restarts only when a
            // different lifecycle is supplied. It is skipped when the context is not an Activity,
            // because a window is needed.
            LaunchedEffect(lifecycleOwner.lifecycle) {
                // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and
                // cancels it when the lifecycle drops below, so the bar settings are applied again
                // on every return to the activity.
                lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    WindowCompat.getInsetsController(
                        activity.window,
                        activity.window.decorView
                    ).apply {//run action each time when Resumed
                       isAppearanceLightStatusBars = false
                       isAppearanceLightNavigationBars = false
                    } //light icons on status and navigation bars
                }//repeatOnLifecycle
            }//LaunchedEffect
        }//activity
        CompositionLocalProvider(LocalDialogTrigger provides { data -> vm.triggerDialog(data) }) {
            // Only content inside this provider sees the trigger. Screens under AppNavigation open
            // a dialog by calling LocalDialogTrigger with dialog data, and the call lands in
            // vm.triggerDialog. The inset padding comes first in the modifier chain, so the
            // surface and its content stay clear of the navigation bar.
            Surface(
                modifier = Modifier
                .windowInsetsPadding(WindowInsets.navigationBars)
                .fillMaxSize(), color = backgroundColor1)
                {
                    // The same view model instance is passed down, so the screens and the dialog
                    // host below share one dialog state.
                    AppNavigation(vm)
                }//Surface {}
        }//CompositionLocalProvider

        if (vm.showDialog) {
            // Read once per recomposition. The callbacks below close over this value, so they call
            // the handlers of the dialog that was shown even if the view model's data is later
            // replaced.
            val data = vm.localDialogData
            when (data.type) {
                // Every button wraps its handler so that vm.dismissDialog() runs first, and the
                // dialog closes even when the stored handler is null and ?.invoke does nothing.
                // dropdownSelectedAction is passed through unwrapped, so picking a dropdown item
                // leaves the dialog open.
                LocalDialogType.CONFIRM -> DialogConfirm(
                    title               = data.title,
                    titleIcon           = data.titleIcon,
                    message             = data.message,
                    positiveText        = data.positiveText,
                    positiveColor       = data.positiveColor,
                    negativeText        = data.negativeText,
                    negativeColor       = data.negativeColor,
                    neutralText         = data.neutralText,
                    neutralColor        = data.neutralColor,
                    dropdownItems       = data.dropdownItems,
                    dropdownSelected    = data.dropdownSelected,
                    onPositiveClick     = { value -> vm.dismissDialog(); data.onPositiveClick?.invoke(value) },
                    onNegativeClick     = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                    onNeutralClick      = { vm.dismissDialog(); data.onNeutralClick?.invoke() },
                    dropdownSelectedAction = data.dropdownSelectedAction,
                    isForceDialog       = data.isForceDialog,
                    forceMessageMaxLines = data.forceMessageMaxLines,
                    isShowBannerAds     = data.isShowBannerAds,
                    isShowNativeAds     = data.isShowNativeAds,
                )

                // key(data.title) makes Compose discard any state remembered inside DialogInput
                // and start over when the title changes. Two prompts shown one after another with
                // the same title keep that remembered state.
                LocalDialogType.INPUT -> key(data.title) {
                    DialogInput(
                        title            = data.title,
                        message          = data.message,
                        input            = data.input,
                        positiveText     = data.positiveText,
                        positiveColor    = data.positiveColor,
                        negativeText     = data.negativeText,
                        negativeColor    = data.negativeColor,
                        neutralText      = data.neutralText,
                        neutralColor     = data.neutralColor,
                        onPositiveClick  = { input -> vm.dismissDialog(); data.onPositiveClick?.invoke(input) },
                        onNegativeClick  = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                        onNeutralClick   = { vm.dismissDialog(); data.onNeutralClick?.invoke() },
                        isForceDialog    = data.isForceDialog,
                        isForceNumber    = data.isForceNumber,
                        forceNumberMax = data.forceNumberMax,
                    )
                }

                // Keyed the same way as the input dialog, so a multiline prompt with a new title
                // is rebuilt from scratch.
                LocalDialogType.MULTI -> key(data.title) {
                    DialogInputMultiline(
                        title            = data.title,
                        message          = data.message,
                        input            = data.input,
                        inputMax         = data.inputMax,
                        positiveText     = data.positiveText,
                        positiveColor    = data.positiveColor,
                        negativeText     = data.negativeText,
                        negativeColor    = data.negativeColor,
                        onPositiveClick  = { input -> vm.dismissDialog(); data.onPositiveClick?.invoke(input) },
                        onNegativeClick  = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                        isForceDialog    = data.isForceDialog,
                    )
                }

                // A toast has no buttons, and its only exit is onDismiss, which also calls
                // vm.dismissDialog().
                LocalDialogType.TOAST -> DialogToast(
                    message          = data.message,
                    duration         = data.duration,
                    onDismiss        = { vm.dismissDialog(); data.onDismiss?.invoke() },
                )

                // The chosen filter goes to onPositiveFilterClick, not onPositiveClick, so the
                // data for this type must set that field for the choice to be handled.
                LocalDialogType.FILTER -> DialogFilterByCc(
                    title         = data.title,
                    selected      = data.selected,
                    options       = data.options,
                    onPositiveFilterClick = { filter -> vm.dismissDialog(); data.onPositiveFilterClick?.invoke(filter) },
                    positiveText  = data.positiveText,
                    positiveColor = data.positiveColor,
                    onNegativeClick = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                    negativeText  = data.negativeText,
                    negativeColor = data.negativeColor,
                    isForceDialog = data.isForceDialog,
                )

                // Choosing an item dismisses the dialog and passes the item to onItemClick. There
                // is no positive button.
                LocalDialogType.SELECT -> DialogSelect(
                    title = data.title,
                    items = data.items,
                    onItemClick = { item -> vm.dismissDialog(); data.onItemClick?.invoke(item) },
                    onNegativeClick = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                    negativeText  = data.negativeText,
                    negativeColor = data.negativeColor,
                    isForceDialog = data.isForceDialog,
                )

                // The dialog's onPositiveShareClick delivers nine values in the order port, user,
                // pass, method, privateKey, publicKey, uuid, shortIds, sni. This differs from the
                // order in which the share fields are passed in. data.onPositiveShareClick receives
                // them in that same order, so reordering either side silently swaps values.
                LocalDialogType.SHARE -> DialogInputShare(
                    title           = data.title,
                    shareProtocol   = data.shareProtocol,
                    shareUUID       = data.shareUUID,
                    sharePrivateKey = data.sharePrivateKey,
                    sharePublicKey  = data.sharePublicKey,
                    shareShortIds   = data.shareShortIds,
                    shareSni        = data.shareSni,
                    shareUser       = data.shareUser,
                    sharePass       = data.sharePass,
                    sharePort       = data.sharePort,
                    shareMethod     = data.shareMethod,
                    positiveText    = data.positiveText,
                    positiveColor   = data.positiveColor,
                    onPositiveShareClick = { port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni -> vm.dismissDialog(); data.onPositiveShareClick?.invoke(port, user, pass, method, privateKey, publicKey, uuid, shortIds, sni) },
                    negativeText    = data.negativeText,
                    negativeColor   = data.negativeColor,
                    onNegativeClick = { vm.dismissDialog(); data.onNegativeClick?.invoke() },
                    isForceDialog = data.isForceDialog,
                )
            }//when
        }//vm.showDialog
    }//appContent

    /**
     * Applies AppTheme around the root content so that the theme's values reach the navigation and
     * every dialog.
     */
    @JvmField
    val themedAppContent: @Composable () -> Unit =
        { AppTheme(appContent) }
}//ActivityMainContent
