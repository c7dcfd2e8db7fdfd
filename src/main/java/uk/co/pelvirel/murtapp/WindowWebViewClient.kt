package uk.co.pelvirel.murtapp

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Serves a secondary window's web view; its own page is never shown, only redirected.
 */
internal class WindowWebViewClient(private val activity: MainActivity) : WebViewClient() {

    // Pages opened in a new window are loaded in the main web view instead.
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // The window's first navigation start becomes a load in the main view, and the window
        // stops there, so its redirects happen once, in the main view.
        activity.binding.webView.loadUrl(url)
        view.stopLoading()
    }
}
