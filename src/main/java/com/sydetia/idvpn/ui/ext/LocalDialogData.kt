package com.sydetia.idvpn.ui.ext

import androidx.compose.ui.graphics.Color
import com.sydetia.idvpn.ui.theme.negativeColor as NegativeColor
import com.sydetia.idvpn.ui.theme.neutralColor as NeutralColor
import com.sydetia.idvpn.ui.theme.positiveColor as PositiveColor

/**
 * Data class for local dialog configuration.
 *
 * @property dropdownItems List of dropdown items.
 * @property dropdownSelected Selected dropdown item.
 * @property dropdownSelectedAction Action when dropdown item is selected.
 * @property duration Display duration.
 * @property items List of items for selection.
 * @property message Message to display.
 * @property negativeColor Color for negative button.
 * @property negativeText Text for negative button.
 * @property neutralColor Color for neutral button.
 * @property neutralText Text for neutral button.
 * @property onDismiss Action when dialog is dismissed.
 * @property onItemClick Action for item click.
 * @property onNegativeClick Action for negative button click.
 * @property onNeutralClick Action for neutral button click.
 * @property onPositiveClick Action for positive button click (String).
 * @property onPositiveFilterClick Action for positive button click (Set<String>).
 * @property options List of filter options.
 * @property positiveColor Color for positive button.
 * @property positiveText Text for positive button.
 * @property selected Set of selected items.
 * @property title Title of the dialog.
 * @property titleIcon Icon of the dialog (optional).
 * @property type Type of local dialog.
 * @property isShowNativeAds Show native ads in dialog.
 * @property isShowBannerAds Show banner ads in dialog.
 */
data class LocalDialogData(
    val dropdownItems: List<String>? = null,
    val dropdownSelected: String = "",
    val dropdownSelectedAction: ((String) -> Unit)? = null,
    val duration: Long = 3000,
    val input: String = "",
    val inputMax: Int = 1000,
    val isForceDialog: Boolean = false,
    val forceMessageMaxLines: Int = 0,
    val isForceNumber: Boolean = false,
    val forceNumberMax: Int = 0,
    val isShowBannerAds: Boolean = false,
    val isShowNativeAds: Boolean = false,
    val items: List<DialogSelectData> = emptyList(),
    val message: String = "",
    val negativeColor: Color = NegativeColor,
    val negativeText: String? = null,
    val neutralColor: Color = NeutralColor,
    val neutralText: String? = null,
    val onDismiss: (() -> Unit)? = null,
    val onItemClick: ((DialogSelectData) -> Unit)? = null,
    val onNegativeClick: (() -> Unit)? = null,
    val onNeutralClick: (() -> Unit)? = null,
    val onPositiveClick: ((String) -> Unit)? = null,
    val onPositiveFilterClick: ((Set<String>) -> Unit)? = null,
    val onPositiveShareClick: ((String, String, String, String, String, String, String, String, String) -> Unit)? = null,
    val options: List<DialogFilterByCcData> = emptyList(),
    val positiveColor: Color = PositiveColor,
    val positiveText: String? = null,
    val selected: Set<String> = emptySet(),
    val shareMethod: String = "",
    val sharePass: String = "",
    val sharePort: String = "",
    val sharePrivateKey: String = "",
    val shareProtocol: String = "",
    val sharePublicKey: String = "",
    val shareShortIds: String = "",
    val shareSni: String = "",
    val shareUUID: String = "",
    val shareUser: String = "",
    val title: String = "",
    val titleIcon: Int? = null,
    val type: LocalDialogType = LocalDialogType.TOAST
)
