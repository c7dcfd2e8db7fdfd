/*
 * Covers MainActivity's behaviour outside the bridge. The tests call its WebViewClient and
 * WebChromeClient callbacks directly, as the WebView would, and check views, started intents,
 * notification channels and stored settings. Launch intents carrying EXTRA_NOTIFICATION_URL show
 * which URLs the activity agrees to load. shouldOverrideUrlLoading is fed special schemes to see
 * which stay in the web view and which are handed to other apps. Dialogs and runtime permissions
 * are answered through the shared helpers, and back presses are checked in the order the activity
 * unwinds them.
 */
package uk.co.pelvirel.murtapp

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Carries a URL the way a posted notification's tap intent does.
     */
    private fun notificationIntent(url: String) = Intent().putExtra(MainActivity.EXTRA_NOTIFICATION_URL, url)

    @Test
    fun a1LaunchLoadsTheDefaultStartUrlWithTheLoadingOverlay() {
        val app = launch()
        // With no saved URL the default loads, and the loading overlay stays up until a page
        // finishes.
        assertEquals("https://example.com/", app.web.lastLoadedUrl)
        assertEquals(View.VISIBLE, app.binding.loadingOverlay.visibility)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Both channels exist right after launch, before any notification is posted.
        assertEquals(setOf("murt_general", "murt_alerts"), manager.notificationChannels.map { it.id }.toSet())
        assertTrue(app.stored().firstRunCompleted)
    }

    @Test
    fun a2NotificationUrlOpensAtLaunchAndWhenOpen() {
        // http and https URLs load at launch and through onNewIntent; a javascript: URL is ignored
        // and leaves the last page, and a file: URL at launch falls back to the default.
        val controller = start(notificationIntent("https://news.test/item"))
        assertEquals("https://news.test/item", controller.get().web.lastLoadedUrl)
        controller.newIntent(notificationIntent("http://news.test/next"))
        assertEquals("http://news.test/next", controller.get().web.lastLoadedUrl)
        controller.newIntent(notificationIntent("javascript:alert(1)"))
        assertEquals("http://news.test/next", controller.get().web.lastLoadedUrl)
        assertEquals("https://example.com/", launch(notificationIntent("file:///sdcard/x")).web.lastLoadedUrl)
    }

    @Test
    fun a3PageLoadFeedback() {
        val app = launch()
        val web = app.binding.webView
        val b = app.binding
        // The progress bar appears on page start, follows onProgressChanged and hides at 100.
        web.webViewClient.onPageStarted(web, "https://site.test/", null)
        assertEquals(View.VISIBLE, b.pageProgress.visibility)
        web.webChromeClient!!.onProgressChanged(web, 60)
        assertEquals(60, b.pageProgress.progress)
        web.webChromeClient!!.onProgressChanged(web, 100)
        assertEquals(View.GONE, b.pageProgress.visibility)
        // Finishing a page hides the overlay, injects window.MurtApp, stores lastLoadedUrl and
        // gives the origin a stored entry though it has no decisions yet.
        app.finishPage("https://site.test/page")
        assertEquals(View.GONE, b.loadingOverlay.visibility)
        assertTrue(app.web.lastEvaluatedJavascript.contains("window.MurtApp"))
        assertEquals("https://site.test/page", app.stored().lastLoadedUrl)
        assertEquals(listOf("https://site.test"), app.stored().grants.map { it.origin })

        // The main-frame error leaves the error overlay up even after onPageFinished, with the
        // error's description as subtitle.
        web.webViewClient.onReceivedError(web, request("https://site.test/page"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        web.webViewClient.onPageFinished(web, "https://site.test/page")
        assertEquals(View.VISIBLE, b.errorOverlay.visibility)
        assertEquals("net::ERR_NAME_NOT_RESOLVED", b.errorSubtitle.text.toString())
        // Retry hides the overlay and loads the failed URL again.
        b.retryButton.performClick()
        assertEquals(View.GONE, b.errorOverlay.visibility)
        assertEquals("https://site.test/page", app.web.lastLoadedUrl)

        // HTTP errors show only the status code in the subtitle.
        web.webViewClient.onReceivedHttpError(web, request("https://site.test/missing"),
            WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertEquals("The server returned HTTP 404.", b.errorSubtitle.text.toString())
        var cancelled = false
        // The SSL error must be cancelled through the handler, which the override records.
        web.webViewClient.onReceivedSslError(web, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as android.net.http.SslCertificate?, "https://bad.test/"))
        assertTrue(cancelled)
        assertEquals("SSL validation failed. The page was blocked for your safety.", b.errorSubtitle.text.toString())
        // The error overlay's settings button opens the settings container.
        b.errorSettingsButton.performClick()
        idle()
        assertEquals(View.VISIBLE, b.settingsContainer.visibility)
    }

    @Test
    fun a4SpecialSchemes() {
        // A saved start URL tells home and reload apart: home loads the default, and reload loads
        // the saved one.
        saveStartUrl("https://saved.test/")
        val app = launch()
        val client = app.binding.webView.webViewClient
        val web = app.binding.webView
        assertTrue(client.shouldOverrideUrlLoading(web, request("murtapp://settings")))
        idle()
        assertEquals(View.VISIBLE, app.binding.settingsContainer.visibility)
        client.shouldOverrideUrlLoading(web, request("murtapp://home"))
        assertEquals("https://example.com/", app.web.lastLoadedUrl)
        client.shouldOverrideUrlLoading(web, request("murtapp://reload"))
        assertEquals("https://saved.test/", app.web.lastLoadedUrl)

        // tel: leaves the web view as an ACTION_VIEW intent for the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+441234")))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals(Uri.parse("tel:+441234"), dial.data)
        // An intent: URL naming a component is still started, but with the component removed.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;scheme=zxing;component=com.evil/.Steal;end")))
        assertNull(shadowOf(app).nextStartedActivity.component)
        // This intent: URL is consumed yet starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;i.count=x;end")))
        assertNull(shadowOf(app).nextStartedActivity)
        // Unknown schemes are handed off with the URL as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("customapp://open")))
        assertEquals(Uri.parse("customapp://open"), shadowOf(app).nextStartedActivity.data)
        // https stays in the web view: false lets it load, and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://site.test/next")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun a5PopUpWindowOpensInTheMainWebView() {
        val app = launch()
        // The transport message is what a WebView passes to onCreateWindow; returning true accepts
        // the new window.
        val transport = app.binding.webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage(0, transport)
        assertTrue(app.binding.webView.webChromeClient!!.onCreateWindow(app.binding.webView, false, true, message))
        idle()
        val popup = transport.webView!!
        // The pop-up's first page start is loaded in the main web view instead.
        popup.webViewClient.onPageStarted(popup, "https://popup.test/offer", null)
        assertEquals("https://popup.test/offer", app.web.lastLoadedUrl)
    }

    @Test
    fun a6FullScreenVideo() {
        val app = launch()
        val video = View(app)
        var hidden = false
        // The lambda is the CustomViewCallback; hiding the view must call it.
        app.binding.webView.webChromeClient!!.onShowCustomView(video) { hidden = true }
        assertEquals(video, app.binding.customViewContainer.getChildAt(0))
        // Content is hidden while the custom view fills its container.
        assertEquals(View.GONE, app.binding.contentContainer.visibility)
        app.binding.webView.webChromeClient!!.onHideCustomView()
        assertTrue(hidden)
        assertEquals(View.GONE, app.binding.customViewContainer.visibility)
        assertEquals(View.VISIBLE, app.binding.contentContainer.visibility)
    }

    @Test
    fun a7FileUploadHandsTheChosenUrisBack() {
        val app = launch()
        val chosen = mutableListOf<Array<Uri>>()
        fun choose(multiple: Boolean, result: Intent) {
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*", "")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent()
            }
            app.binding.webView.webChromeClient!!.onShowFileChooser(app.binding.webView, ValueCallback { chosen += it }, params)
            val started = shadowOf(app).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.action)
            assertEquals("image/*", started.type)
            assertEquals(multiple, started.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
            // The result goes back through the activity result path, as the system would deliver
            // it.
            shadowOf(app).receiveResult(started, Activity.RESULT_OK, result)
            idle()
        }
        val one = Uri.parse("content://docs/1")
        val two = Uri.parse("content://docs/2")
        // A single pick comes from the result's data; multiple picks come from clipData, which
        // here holds one and then two.
        choose(false, Intent().setData(one))
        choose(true, Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        })
        assertArrayEquals(arrayOf(one), chosen[0])
        assertArrayEquals(arrayOf(one, two), chosen[1])
    }

    @Test
    fun a8PageGeolocationAsksTheOriginThenThePermission() {
        val app = launch()
        val answers = mutableListOf<Pair<String, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // The page's geolocation request asks the origin dialog first and then the Android
        // permission, and the callback gets the origin with the outcome.
        app.binding.webView.webChromeClient!!.onGeolocationPermissionsShowPrompt("https://maps.test", callback)
        idle()
        answerDialog(allow = true)
        app.answerPermissions(granted = true)
        assertEquals(listOf("https://maps.test" to true), answers)

        // With the permissions refused, allowing the origin still ends in false.
        shadowOf(app.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.binding.webView.webChromeClient!!.onGeolocationPermissionsShowPrompt("https://other.test", callback)
        idle()
        answerDialog(allow = true)
        app.answerPermissions(granted = false)
        assertEquals("https://other.test" to false, answers.last())
    }

    @Test
    @Suppress("DEPRECATION")
    fun a9BackClosesSettingsThenVideoThenHistoryThenAsksTwice() {
        val app = launch()
        // Back unwinds settings first, then a custom view, then web history, and only then needs
        // two presses to finish.
        app.openSettingsScreen()
        app.onBackPressed()
        assertEquals(View.GONE, app.binding.settingsContainer.visibility)
        app.binding.webView.webChromeClient!!.onShowCustomView(View(app)) {}
        app.onBackPressed()
        assertEquals(View.VISIBLE, app.binding.contentContainer.visibility)
        // setCanGoBack stands for a page with history.
        app.web.setCanGoBack(true)
        app.onBackPressed()
        assertEquals(1, app.web.goBackInvocations)
        app.web.setCanGoBack(false)
        app.onBackPressed()
        idle()
        // The first press at the root only warns.
        assertEquals("Press back again to exit.", app.snackbarText())
        assertFalse(app.isFinishing)
        app.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun a10FiveTapsOnTheTopEdgeOpenSettings() {
        val app = launch()
        // Four taps on the top zone are not enough; the fifth opens settings.
        repeat(4) { app.binding.settingsGestureZone.performClick() }
        idle()
        assertEquals(View.GONE, app.binding.settingsContainer.visibility)
        app.binding.settingsGestureZone.performClick()
        idle()
        assertEquals(View.VISIBLE, app.binding.settingsContainer.visibility)
        assertTrue(app.settings() != null)
    }

    @Test
    fun a11KeepAwakeIsReleasedOnStop() {
        val controller = start()
        // The settings screen's keep-awake button sets the flag, and stopping the activity clears
        // it.
        controller.get().openSettingsScreen().testKeepAwakeButton.performClick()
        val flags = { controller.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertTrue(flags() != 0)
        controller.pause().stop()
        assertEquals(0, flags())
    }
}
