/*
 * Builds a confirm-type dialog from the title and message Ref holders and stores it on the view
 * model.
 */
package com.sydetia.idvpn

import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import kotlin.jvm.internal.Ref

/**
 * Display a purchase dialog
 */
fun showPurchaseDialog(viewModel: ScreenDashboardViewModel,dialogMessage: Ref.ObjectRef<String>,dialogTitle: Ref.ObjectRef<String>) {
    // The Refs are read once here, so later changes to them leave this dialog unchanged.
    viewModel.localDialogData =
        LocalDialogData(
            title = dialogTitle.element,
            message = dialogMessage.element,
            negativeText = "Understood",
            onNegativeClick = {
            },
            type = LocalDialogType.CONFIRM
        )
}
