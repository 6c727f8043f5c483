package com.sydetia.idvpn

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ScreenLoadingViewModel : BaseViewModel() {
    private var initialize = false
    private var initializeDashboard = false
    val initializeAdMobSdk = AtomicBoolean(false)

    internal fun initializeAdMobSdk(activity: Activity, main: viewMain) {
        // getAndSet makes this run once per view model; a second call, even from another thread,
        // returns here and starts no second timer or init.
        if (initializeAdMobSdk.getAndSet(true)) {
            return
        }
        // Fall back to the server list if the dashboard was not opened within 15 seconds
        viewModelScope.launch {
            // The timer is bound to viewModelScope and is cancelled if the view model is cleared
            // before 15 seconds pass.
            delay(15000L)
            // The flag is shared with the IronSource callbacks, so whichever finishes first
            // dismisses the dialog and later paths skip it.
            if (!initializeDashboard) {
                initializeDashboard = true
                main.dismissDialog()
                navigateToScreen = "servers"
            }
        }
        viewModelScope.launch {
            runAdMobInitialization(activity, this@ScreenLoadingViewModel, activity, main)
        }
    }

    internal fun initializeIronSourceSdk(activity: Activity, main: viewMain) {
        val initRequest = LevelPlayInitRequest.Builder(activity.getString(R.string.ironsource))
            .build()
        LevelPlay.init(activity, initRequest, object : LevelPlayInitListener {
                override fun onInitFailed(error: LevelPlayInitError) {
                    // Set before dismissing so the 15 second fallback does not dismiss again or
                    // redirect to the server list.
                    initializeDashboard = true
                    main.dismissDialog()
                    loadAds(activity)
                    viewModelScope.launch {
                        onIronSourceInitFailed(this@ScreenLoadingViewModel)
                    }
                }

                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    initializeDashboard = true
                    main.dismissDialog()
                    loadAds(activity)
                    viewModelScope.launch {
                        onIronSourceInitSuccess(this@ScreenLoadingViewModel)
                    }
                }
            })
    }

    private fun loadAds(activity: Activity) {

    }

    fun initialize(activity: Activity, main: viewMain) {
        // The guard keeps a repeated call, such as after a configuration change, from stopping the
        // VPN or starting a second run.
        if (!initialize) {
            initialize = true
            // When a target screen is already set, the VPN is left running and no startup work is
            // started.
            if (navigateToScreen == null) {
                Utils.forceStopVpn(activity)
                viewModelScope.launch {
                    runInitialization(activity, this@ScreenLoadingViewModel, activity, main)
                }
            }
        }
    }

    fun requestConsentInformation(activity: Activity, main: viewMain) {
        viewModelScope.launch {
            runConsentRequest(activity, this@ScreenLoadingViewModel, main)
        }
    }
}
