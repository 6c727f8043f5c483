/*
 * Holds shared Compose state for screen view models: a randomized two-layer background, a single
 * dialog slot, a pending navigation route and an app-exit flag. Every dialog helper writes the
 * same localDialogData field, so showing one dialog replaces whatever was shown before.
 * antiRobotCheck turns an input dialog into a suspend call that resumes with the user's answer.
 * showDialogConsent chains that check before it resets ad consent and raises the exit flag. Ad
 * flags are read as strings from preferences through Utils.
 */
package com.sydetia.idvpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.google.android.ump.UserMessagingPlatform
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

open class BaseViewModel : ViewModel() {
    /**
     * Pool of 25 drawables; each layer picks from it independently, so both layers can get the
     * same image.
     */
    private val bgList = listOf(
        R.drawable.background01, R.drawable.background02,
        R.drawable.background03, R.drawable.background04,
        R.drawable.background05, R.drawable.background06,
        R.drawable.background07, R.drawable.background08,
        R.drawable.background09, R.drawable.background10,
        R.drawable.background11, R.drawable.background12,
        R.drawable.background13, R.drawable.background14,
        R.drawable.background15, R.drawable.background16,
        R.drawable.background17, R.drawable.background18,
        R.drawable.background19, R.drawable.background20,
        R.drawable.background21, R.drawable.background22,
        R.drawable.background23, R.drawable.background24,
        R.drawable.background25
    )
    /**
     * Built once when the view model is created and replaced only by randomizeBackground, since
     * the setter is private.
     */
    var bgConfig by mutableStateOf(generateBackground())
        private set
    /**
     * Set to true by finishAffinity or by the consent reset flow; nothing in this class sets it
     * back to false.
     */
    var finishAffinity by mutableStateOf(false)
    /**
     * Single dialog slot: null means no dialog, and each show method overwrites whatever is there.
     */
    var localDialogData by mutableStateOf<LocalDialogData?>(null)
    /**
     * Holds a route until clearNavigateToScreen sets it back to null; this class never assigns a
     * route itself.
     */
    var navigateToScreen by mutableStateOf<String?>(null)

    private fun generateBackground(): BackgroundData {
        return BackgroundData(
            layerBot = generateLayer(),
            layerTop = generateLayer(),
        )
    }

    private fun generateLayer(): LayerData {
        val image = bgList.random() // random image
        // One of four sign pairs, picked uniformly and passed to LayerData as its last two
        // arguments.
        val animation = listOf(
            Pair(-1f, -1f),
            Pair(-1f, 1f),
            Pair(1f, -1f),
            Pair(1f, 1f)
        ).random() // random animation
        val matrix = generateMatrix()
        return LayerData(image, matrix, animation.first, animation.second)
    }

    /**
     * Builds 20 values laid out as four rows of five: scales on the diagonal, one shared skew in
     * every off-diagonal of the first three columns, zeros in the fourth column and translations
     * in the fifth, with 0, 0, 0, 1, 0 as the last row.
     */
    private fun generateMatrix(): FloatArray {
        // scale
        val scaleX = Random.nextFloat() * 1.5f + 0.3f
        // Each scale lies in [0.3, 1.8): a nextFloat of 0.5 gives 0.5 * 1.5 + 0.3 = 1.05.
        val scaleY = Random.nextFloat() * 1.5f + 0.3f
        val scaleZ = Random.nextFloat() * 1.5f + 0.3f
        // skew
        val skew = Random.nextFloat() * 0.6f - 0.3f
        // translate
        val translateX = Random.nextFloat() * 80f + 40f
        // Translations lie in [40, 120) and skew in [-0.3, 0.3); a nextFloat of 0.5 gives 80 and
        // 0.
        val translateY = Random.nextFloat() * 80f + 40f
        val translateZ = Random.nextFloat() * 80f + 40f
        // Khởi chạy tạo biến đổi
        return floatArrayOf(
            scaleX, skew, skew, 0f, translateX,
            skew, scaleY, skew, 0f, translateY,
            skew, skew, scaleZ, 0f, translateZ,
            0f, 0f, 0f, 1f, 0f
        )
    }

    /**
     * Suspends until the user answers the prompt. Cancel resumes false and a matching Verify
     * resumes true, and both close the dialog first. A wrong or empty entry only shows a toast,
     * which takes over the dialog slot, and the call keeps waiting without resuming.
     */
    suspend fun antiRobotCheck(): Boolean {
        return suspendCancellableCoroutine { cont ->
            val secureNum = Utils.generateSecureNum()
            localDialogData = LocalDialogData(
                title = "Anti robot",
                message = "Input secure num below: <u>$secureNum</u>",
                input = "",
                negativeText = "Cancel",
                onNegativeClick = {
                    clearLocalDialogData()
                    if (cont.isActive) cont.resume(false)
                },
                positiveText = "Verify",
                onPositiveClick = { input ->
                    if (input.isEmpty() || input != secureNum) {
                        showDialogToast("Invalid data!")
                    } else {
                        clearLocalDialogData()
                        // The isActive guard keeps a continuation that was already cancelled or
                        // resumed from being resumed again.
                        if (cont.isActive) cont.resume(true)
                    }
                },
                type = LocalDialogType.INPUT
            )
            // If the caller is cancelled, for example when viewModelScope ends, the prompt is
            // removed so it does not stay on screen.
            cont.invokeOnCancellation {
                clearLocalDialogData()
            }
        }
    }

    /**
     * Sets the flag inside viewModelScope: after ms milliseconds when ms is positive, and without
     * delay for zero or negative values. If the scope is cancelled during the delay, the flag is
     * never set.
     */
    fun finishAffinity(ms: Long = 0) {
        this.viewModelScope.launch {
            if (ms > 0L)
                delay(ms)
            finishAffinity = true
        }
    }

    fun showDialogConfirm(title: String, message: String, negativeText: String) {
        // The write is launched in viewModelScope, so a call from another thread still updates
        // state on the scope's main dispatcher.
        this.viewModelScope.launch {
            localDialogData = LocalDialogData(
                onNegativeClick = { clearLocalDialogData() },
                negativeText = negativeText,
                message = message,
                title = title,
                type = LocalDialogType.CONFIRM
            )
        }
    }

    fun showDialogToast(message: String, duration: Long = 3000L) {
        this.viewModelScope.launch {
            localDialogData = LocalDialogData(
                message = message,
                duration = duration,
                type = LocalDialogType.TOAST
            )
        }
    }

    /**
     * Shows the GDPR notice. Remove ads replaces it with a hint toast, and Reset runs the reset
     * flow, which goes through antiRobotCheck first.
     */
    fun showDialogConsent(context: Context) {
        localDialogData = LocalDialogData(
            onNegativeClick = { /* Nothings */ },
            onNeutralClick = {
                showDialogToast("Dashboard → Menu → Remove ads!")
            },
            negativeText = "Cancel",
            message = "We rely on advertising to help fund our apps (constant maintenance and expansion of high quality servers to best serve you), so if your device cannot load ads (need choose CONSENT in GDPR form), you will not be able to connect to VPN servers (or you can make an IAP to remove ads to use as usual).\n\nIf you need to reset your GDPR settings, you can do so at any time. We hope for your understanding.",
            neutralText = "Remove ads?",
            title = "GDPR",
            positiveText = "Reset",
            onPositiveClick = {
                this@BaseViewModel.viewModelScope.launch {
                    // Kiểm tra bot
                    if (!antiRobotCheck())
                        // A failed or cancelled robot check ends the flow before any consent data
                        // is touched.
                        return@launch
                    try {
                        // Reset
                        UserMessagingPlatform.getConsentInformation(context).reset()
                        // Ghi thời gian
                        val unixtime = System.currentTimeMillis() / 1000L
                        // Save data
                        val preferences = context.getSharedPreferences(
                            "${context.packageName}_preferences", Context.MODE_PRIVATE
                        )
                        // Stores the reset time in whole seconds as a string in the preferences
                        // file named after the package; for example, 12_345_678 ms becomes
                        // "12345".
                        with(preferences.edit()) {
                            putString("DATA-UNIXTIME", unixtime.toString())
                            // apply writes asynchronously, so the flow continues without waiting
                            // for the disk.
                            apply() // Hoặc commit() – nếu cần kết quả ngay
                        }
                        // Show Success
                        showDialogToast("Reset successful, please reopen the app.")
                        // Waits as long as the toast's default duration, so the message can show
                        // before the exit flag is set.
                        delay(3000L)
                        finishAffinity = true
                    } catch (_: Exception) {

                    }
                }
            },
            type = LocalDialogType.CONFIRM
        )
    }

    fun clearLocalDialogData() {
        localDialogData = null
    }

    fun clearNavigateToScreen() {
        navigateToScreen = null
    }

    fun canShowAdMob(context: Context): Boolean {
        // Only the exact string "1" enables AdMob; any other stored value, including an empty one,
        // disables it.
        return Utils.loadPrefs(context, "DATA-SHOWADMOB") == "1"
    }

    fun canShowUnity(context: Context): Boolean {
        return Utils.loadPrefs(context, "DATA-SHOWUNITY") == "1"
    }

    fun isZeroAds(context: Context): Boolean {
        // True only when both an order id and the zero-ads marker are stored as non-empty strings;
        // if either is missing, the result is false.
        if (Utils.loadPrefs(context, "DATA-ORDERID").isNotEmpty() &&
                Utils.loadPrefs(context, "DATA-ZEROADS").isNotEmpty()) {
            return true
        }
        return false
    }

    /**
     * Replaces both layers at once, each with a new image, sign pair and matrix.
     */
    fun randomizeBackground() {
        bgConfig = generateBackground()
    }
}
