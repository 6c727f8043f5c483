package com.sydetia.idvpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.sydetia.idvpn.ui.ext.LocalDialogData

/**
 * The activity's shared view model: holds the one dialog the root shows over every screen.
 */
class viewMain : ViewModel() {
    var showDialog by mutableStateOf(false)
        private set
    var localDialogData by mutableStateOf(LocalDialogData())
        private set

    fun triggerDialog(data: LocalDialogData) {
        localDialogData = data
        showDialog = true
    }

    fun dismissDialog() {
        showDialog = false
    }
}
