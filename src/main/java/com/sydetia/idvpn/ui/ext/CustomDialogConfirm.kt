/*
 * Shows a modal confirmation dialog as a card. The card holds an optional icon and title, an
 * HTML-formatted message, an optional dropdown, optional banner and native ad slots, and up to
 * three text buttons. The dropdown choice is kept in remembered state, and the positive button
 * hands it to its callback. When isForceDialog is set, back press, outside taps and dismiss
 * requests all have no effect. Each ad slot reads four shared flows from Ads. It shows a spinner
 * while only loading is in progress, then shows the first ad that is available.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.sydetia.idvpn.Ads
import com.sydetia.idvpn.BannerAd
import com.sydetia.idvpn.BannerAdIs
import com.sydetia.idvpn.NativeAd
import com.sydetia.idvpn.NativeAdIs
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1

/**
 * A button appears only when both its text and its click callback are non-null. A
 * forceMessageMaxLines of zero or less leaves the message unlimited. titleIcon is passed to
 * painterResource as a resource id. dropdownSelectedAction runs on every selection, after the
 * local state has been updated.
 */
@Composable
fun DialogConfirm(
    dropdownItems: List<String>? = null,
    dropdownSelected: String = "",
    dropdownSelectedAction: ((String) -> Unit)? = null,
    isForceDialog: Boolean = false,
    forceMessageMaxLines: Int = 0,
    isShowBannerAds: Boolean = false,
    isShowNativeAds: Boolean = false,
    message: String,
    negativeColor: Color = com.sydetia.idvpn.ui.theme.negativeColor,
    negativeText: String? = null,
    neutralColor: Color = com.sydetia.idvpn.ui.theme.neutralColor,
    neutralText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onNeutralClick: (() -> Unit)? = null,
    onPositiveClick: ((String) -> Unit)? = null,
    positiveColor: Color = com.sydetia.idvpn.ui.theme.positiveColor,
    positiveText: String? = null,
    title: String,
    titleIcon: Int? = null
) {
    // Picks the starting value: dropdownSelected if it is non-empty, otherwise the first item,
    // otherwise "". Example: items ["A","B"] with selected "" gives "A". remember has no keys, so
    // a later change to dropdownSelected does not reset the value while the dialog stays composed.
    val selectedItem = remember { mutableStateOf(dropdownSelected.ifEmpty { dropdownItems?.firstOrNull() ?: "" }) }

    // A dismiss request is routed to onNegativeClick only when the dialog is not forced. Turning
    // off usePlatformDefaultWidth lets the card span the screen width, less its 16dp side padding.
    Dialog(
        onDismissRequest = { if (!isForceDialog) onNegativeClick?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ){
        val borderColor = MaterialTheme.colorScheme.outlineVariant

        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            colors = CardDefaults.cardColors(containerColor = backgroundColor1.copy(alpha = 0.95f), contentColor = foregroundColor1),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(width = 1.dp, color = borderColor)
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The icon is cropped into a fixed 36x24dp box with 4dp rounded corners and a
                    // thin outline, followed by an 8dp gap before the title.
                    titleIcon?.also {
                        Image(
                            painter = painterResource(id = it),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .clip(shape = RoundedCornerShape(4.dp))
                                .width(36.dp)
                                .height(24.dp)
                                .border(0.5.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
                        )
                        HSpacer(size = 8.dp)
                    }
                    // Long titles are cut to two lines with an ellipsis.
                    Text(text = title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                VSpacer()
                // The message is parsed as HTML, so markup in it is rendered rather than shown as
                // text. Example: forceMessageMaxLines 3 caps the message at three lines, while 0
                // gives Int.MAX_VALUE, which in effect means no limit.
                Text(
                    text = AnnotatedString.fromHtml(message),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (forceMessageMaxLines > 0) forceMessageMaxLines else Int.MAX_VALUE,
                    fontSize = 14.sp
                )
                // The dropdown is shown only for a non-null, non-empty list. A null or empty list
                // leaves selectedItem at "" or at dropdownSelected.
                if (dropdownItems?.isNotEmpty() == true) {
                    VSpacer()
                    DropdownList(itemList = dropdownItems, onItemSelect = { selectedValue ->
                        selectedItem.value = selectedValue

                        dropdownSelectedAction?.invoke(selectedValue)
                    }, selectedItem = selectedItem.value)
                }
                // The banner flows are collected only while isShowBannerAds is true, and
                // collection follows the lifecycle of the composition.
                if (isShowBannerAds) {
                    val bannerB by Ads.bannerB.collectAsStateWithLifecycle()
                    val bannerBLoading by Ads.bannerBLoading.collectAsStateWithLifecycle()
                    val bannerIsB by Ads.bannerIsB.collectAsStateWithLifecycle()
                    val bannerIsBLoading by Ads.bannerIsBLoading.collectAsStateWithLifecycle()

                    // The fixed 300x250dp slot is reserved only when there is an ad or a load in
                    // progress. With nothing available and nothing loading, neither the spacer nor
                    // the box takes space.
                    if (bannerB != null || bannerIsB != null || bannerBLoading || bannerIsBLoading) {
                        VSpacer()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentWidth(Alignment.CenterHorizontally)
                                .size(300.dp, 250.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner shows only while something is loading and neither ad
                            // exists yet. Once either ad is present it is shown, even if the other
                            // is still loading. bannerB wins over bannerIsB: also returns its
                            // non-null receiver, so the elvis branch runs only when bannerB is
                            // null.
                            if ((bannerBLoading || bannerIsBLoading) && bannerB == null && bannerIsB == null) {
                                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.fillMaxSize(), color = backgroundColor1, strokeWidth = 8.dp, trackColor = backgroundColor1.copy(alpha = 0.5f))
                                    Text(text = "Ads", color = backgroundColor1, fontSize = 12.sp)
                                }
                            } else bannerB?.also { BannerAd(bannerB = it) } ?: bannerIsB?.also { BannerAdIs(bannerIsB = it) }
                        }
                    }
                }
                // The native slot follows the same rules as the banner slot, but it fills the
                // width with a minimum height of 233dp instead of a fixed size.
                if (isShowNativeAds) {
                    val nativeA by Ads.nativeA.collectAsStateWithLifecycle()
                    val nativeALoading by Ads.nativeALoading.collectAsStateWithLifecycle()
                    val nativeIs by Ads.nativeIs.collectAsStateWithLifecycle()
                    val nativeIsLoading by Ads.nativeIsLoading.collectAsStateWithLifecycle()

                    if (nativeA != null || nativeIs != null || nativeALoading || nativeIsLoading) {
                        VSpacer()
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 233.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            // The spinner shows only while loading with no native ad yet. nativeA,
                            // drawn in "full" mode, takes precedence over nativeIs in the same way
                            // as with the banners.
                            if ((nativeALoading || nativeIsLoading) && nativeA == null && nativeIs == null) {
                                Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
                                    CircularProgressIndicator(modifier = Modifier.fillMaxSize(), color = backgroundColor1, strokeWidth = 8.dp, trackColor = backgroundColor1.copy(alpha = 0.5f))
                                    Text(text = "Ads", color = backgroundColor1, fontSize = 12.sp)
                                }
                            } else nativeA?.also { NativeAd(modifier = Modifier.wrapContentSize(), nativeA = it, mode = "full") } ?: nativeIs?.also { NativeAdIs(modifier = Modifier.wrapContentSize(), nativeIs = it) }
                        }
                    }
                }
                HLSpacer()
                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment =  Alignment.End) {
                    Row(
                        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // SpaceEvenly spreads whichever buttons are present across the row. The
                        // negative button passes onNegativeClick straight through as its click
                        // handler.
                        if (negativeText != null) onNegativeClick?.also { TextButton(onClick = it) { Text(text = negativeText, color = negativeColor, textDecoration = TextDecoration.Underline) } }
                        // The separator depends only on both texts being non-null. It is drawn
                        // even if one of the two callbacks is missing and its button is hidden.
                        if (negativeText != null && positiveText != null) VLSpacer()
                        // The positive callback receives the current dropdown value at click time.
                        // That value is "" when there is no dropdown and no dropdownSelected was
                        // given.
                        if (positiveText != null)  onPositiveClick?.also { TextButton(onClick = { it(selectedItem.value) }) { Text(text = positiveText, color = positiveColor, textDecoration = TextDecoration.Underline) } }
                    }
                    // The neutral button sits on its own line below the row, centred horizontally
                    // inside the end-aligned column.
                    if (neutralText != null) onNeutralClick?.also { TextButton(onClick = it, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(text = neutralText, color = neutralColor, textDecoration = TextDecoration.Underline) } }
                }
            }
        }
    }
}
