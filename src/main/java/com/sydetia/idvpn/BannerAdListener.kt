/*
 * Puts an IronSource banner into the dashboard's container when it loads, and removes it when
 * loading fails. In both cases the activity's bannerads is reset to 0 after 60 seconds. After a
 * successful load, that delayed task also destroys the banner and asks the activity for a new one,
 * but only while appstatus is 1. The click and screen callbacks do nothing.
 */
package com.sydetia.idvpn

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.BannerListener

class BannerAdListener(
    private val adContainer: RelativeLayout,
    private val banner: IronSourceBannerLayout,
    private val activity: DashboardActivity
) : BannerListener {

    override fun onBannerAdLoaded() {
        // Clearing the container first means it holds at most this one banner view.
        adContainer.removeAllViews()
        adContainer.addView(banner)
        adContainer.visibility = View.VISIBLE
        // Refresh the banner after a minute
        Handler(Looper.getMainLooper()).postDelayed({
            activity.bannerads = 0
            IronSource.destroyBanner(banner)
            if (appstatus == 1) activity.loadBannerAds()
        }, 60000)
    }

    override fun onBannerAdLoadFailed(error: IronSourceError) {
        adContainer.removeAllViews()
        adContainer.visibility = View.GONE
        // The failed banner is destroyed right away, so no new load is started from here after the
        // delay.
        IronSource.destroyBanner(banner)
        Handler(Looper.getMainLooper()).postDelayed({ activity.bannerads = 0 }, 60000)
    }

    override fun onBannerAdClicked() {
    }

    override fun onBannerAdScreenPresented() {
    }

    override fun onBannerAdScreenDismissed() {
    }

    override fun onBannerAdLeftApplication() {
    }
}
