/*
 * Tracks map-page loading in a WebView through view-model flags and a shared Compose error flag. A
 * finished page counts as loaded only while no error is flagged. An error sets the flag, clears
 * the loaded URL and flag, and blanks the view.
 */
package com.sydetia.idvpn

import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class MapsWebViewClient(
    private val viewModel: ScreenDashboardViewModel,
    private val errorState: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageFinished(v: WebView?, url: String?) {
        super.onPageFinished(v, url)
        // The error flag stays true until reset elsewhere, for example by clearErrorState.
        if (!errorState.value) {
            viewModel.mapsLoaded = true
        }
    }

    override fun onReceivedError(v: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        errorState.value = true
        viewModel.mapsLoadedUrl = ""
        viewModel.mapsLoaded = false
        v?.loadUrl("about:blank")
        v?.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        v?.invalidate()
    }

    /**
     * Returning true stops the WebView from following any link it is asked to load.
     */
    override fun shouldOverrideUrlLoading(v: WebView?, url: String?): Boolean = true
}
