/*
 * Exercises the settings screen opened from the error overlay's settings button, reading its views
 * through FragmentSettingsBinding and each grant row through ItemOriginGrantBinding. Clicks are
 * followed by idle or a permission answer, so stored values, status text and snackbars have
 * settled before they are checked. Saved URLs and remembered decisions go through the real
 * preferences, so later launches and the stored state show their effect.
 */
package uk.co.pelvirel.murtapp

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.os.VibratorManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import uk.co.pelvirel.murtapp.databinding.FragmentSettingsBinding
import uk.co.pelvirel.murtapp.databinding.ItemOriginGrantBinding
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Binds each child of the grants container as one grant row, the placeholder included.
     */
    private fun rows(screen: FragmentSettingsBinding) =
        (0 until screen.grantsContainer.childCount).map { ItemOriginGrantBinding.bind(screen.grantsContainer.getChildAt(it)) }

    @Test
    fun s1ShowsStatusesDiagnosticsAndDecisions() {
        val app = launch()
        val screen = app.openSettingsScreen()
        // Before any page loads, nothing is granted and the bridge is waiting.
        assertEquals("Notifications: Not granted", screen.statusNotifications.text.toString())
        assertEquals("Bridge availability: Waiting for page load", screen.statusBridge.text.toString())
        assertTrue(screen.diagnosticsText.text.startsWith("App version: 1.0.0\n"))
        assertTrue(screen.diagnosticsText.text.endsWith("First-run completed: true\nLast bridge error: None"))
        // With no stored origins, a single placeholder row shows and its revoke button is hidden.
        assertEquals("No saved per-origin decisions yet.", rows(screen).single().originText.text.toString())
        assertEquals(View.GONE, rows(screen).single().revokeButton.visibility)
        // The open screen updates on its own when a page finishes: the bridge status changes and
        // the origin's row replaces the placeholder.
        app.finishPage("https://site.test/page")
        assertEquals("Bridge availability: Injected and ready", screen.statusBridge.text.toString())
        val row = rows(screen).single()
        assertEquals("https://site.test", row.originText.text.toString())
        // Every feature is listed, with Ask where nothing is stored.
        assertTrue(row.grantsText.text.startsWith("Notifications: Ask\n"))
    }

    @Test
    fun s2SaveStartUrlNormalisesValidInputAndRefusesTheRest() {
        val app = launch()
        val screen = app.openSettingsScreen()
        for (bad in listOf("not a url", "ftp://x")) {
            screen.startUrlInput.setText(bad)
            screen.saveUrlButton.performClick()
            idle()
            assertEquals("Please enter a valid http(s) URL.", screen.startUrlLayout.error)
            assertEquals("", app.stored().savedStartUrl)
        }
        // An http URL is kept as typed.
        screen.startUrlInput.setText("http://plain.test/")
        screen.saveUrlButton.performClick()
        idle()
        assertEquals("http://plain.test/", app.stored().savedStartUrl)
        screen.startUrlInput.setText("  news.test/today ")
        screen.saveUrlButton.performClick()
        idle()
        assertNull(screen.startUrlLayout.error)
        assertEquals("https://news.test/today", app.stored().savedStartUrl)
        assertEquals("https://news.test/today", launch().web.lastLoadedUrl)
    }

    @Test
    fun s3ResetAndS4ReloadTheStartUrl() {
        saveStartUrl("https://saved.test/")
        val app = launch()
        val screen = app.openSettingsScreen()
        // Reload goes to the saved URL, not the page now shown.
        app.binding.webView.loadUrl("https://elsewhere.test/")
        screen.reloadStartUrlButton.performClick()
        assertEquals("https://saved.test/", app.web.lastLoadedUrl)
        // Reset stores the default and puts it back in the input.
        screen.resetUrlButton.performClick()
        idle()
        assertEquals("https://example.com/", app.stored().savedStartUrl)
        assertEquals("https://example.com/", screen.startUrlInput.text.toString())
    }

    @Test
    fun s5AndS6AskThePermissions() {
        val app = launch()
        // The first location request is answered only after the screen is closed; the reopened
        // screen then tries each button with a refusal and then a grant.
        app.openSettingsScreen().requestLocationButton.performClick()
        app.closeSettingsScreen()
        idle()
        app.answerPermissions(granted = false)
        val screen = app.openSettingsScreen()
        for ((button, name) in listOf(screen.requestNotificationButton to "Notification", screen.requestLocationButton to "Location")) {
            button.performClick()
            app.answerPermissions(granted = false)
            // snackbarGone between answers lets each message show at once instead of queuing
            // behind the last.
            assertEquals("$name permission was not granted.", app.snackbarText())
            snackbarGone()
            button.performClick()
            app.answerPermissions(granted = true)
            assertEquals("$name permission granted.", app.snackbarText())
            snackbarGone()
        }
        // Once location is granted, the status reads Ready.
        assertEquals("Location: Ready", screen.statusLocation.text.toString())
    }

    @Test
    fun s7OpensAndroidAppSettings() {
        val app = launch()
        app.openSettingsScreen().openAppSettingsButton.performClick()
        val intent = shadowOf(app).nextStartedActivity
        // The system settings page is opened for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals(Uri.parse("package:uk.co.pelvirel.murtapp"), intent.data)
    }

    @Test
    fun s8SendsASampleNotification() {
        val app = launch()
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The loaded page supplies the sample's tap URL, and the sample posts on murt_general.
        app.finishPage("https://site.test/page")
        app.openSettingsScreen().testNotificationButton.performClick()
        idle()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("murt_general", posted.channelId)
        assertEquals("https://site.test/page", shadowOf(posted.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_NOTIFICATION_URL))
        assertEquals("Sample native notification sent.", app.snackbarText())
    }

    @Test
    fun s9VibratesAndS11TogglesKeepAwake() {
        val app = launch()
        val screen = app.openSettingsScreen()
        screen.testVibrationButton.performClick()
        idle()
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The test vibration is a pattern: wait 0, buzz 160, pause 40, buzz 160 ms.
        assertArrayEquals(longArrayOf(0, 160, 40, 160), shadowOf(vibrator).pattern)
        assertEquals("Vibration test sent.", app.snackbarText())
        snackbarGone()
        // Keep awake toggles: the first click sets the window flag, and the second clears it and
        // says so.
        screen.testKeepAwakeButton.performClick()
        assertEquals("Keep awake: Active", screen.statusKeepAwake.text.toString())
        snackbarGone()
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        screen.testKeepAwakeButton.performClick()
        idle()
        assertEquals("Keep-awake was released.", app.snackbarText())
        assertEquals(0, app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun s10TestLocationShowsTheCurrentFix() {
        val app = launch()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5
            longitude = -0.12
            accuracy = 20f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        app.openSettingsScreen().testLocationButton.performClick()
        app.answerPermissions(granted = true)
        // Coordinates show with five decimals and accuracy in whole metres: 51.5 gives 51.50000,
        // -0.12 gives -0.12000 and 20f gives ±20m.
        assertEquals("Location: 51.50000, -0.12000 (±20m)", app.snackbarText())
    }

    @Test
    fun s10WithNoFixAtAllLocationIsUnavailable() {
        val app = launch()
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.openSettingsScreen().testLocationButton.performClick()
        // With no location simulated, moving the clock 31 seconds lets the pending request end as
        // unavailable.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("Location is unavailable. Check device services and try again.", app.snackbarText())
    }

    @Test
    fun s12PingsTheBridgeOnceAPageHasLoaded() {
        val app = launch()
        val screen = app.openSettingsScreen()
        // Before a page finishes, the bridge ping is refused with a hint.
        screen.testJsBridgeButton.performClick()
        idle()
        assertEquals("The bridge is not available yet. Load a page first.", app.snackbarText())
        snackbarGone()
        app.finishPage("https://site.test/")
        // After a page loads, the ping evaluates window.MurtApp.getAppInfo(); the callback value
        // is a JSON string literal, unquoted once before it is shown.
        screen.testJsBridgeButton.performClick()
        assertTrue(app.web.lastEvaluatedJavascript.contains("window.MurtApp.getAppInfo()"))
        app.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"{\\\"appName\\\":\\\"MurtApp\\\"}\"")
        idle()
        assertEquals("{\"appName\":\"MurtApp\"}", app.snackbarText())
    }

    @Test
    fun s13RevokesAnOriginAndS14ClosesFromTheToolbar() {
        // One remembered decision makes one row, shown by GrantDecision name.
        remember(BridgeFeature.Location, GrantDecision.AllowAlways)
        val app = launch()
        val screen = app.openSettingsScreen()
        val row = rows(screen).single()
        assertTrue(row.grantsText.text.contains("Location: AllowAlways"))
        // Revoking clears the origin from storage and brings the placeholder back.
        row.revokeButton.performClick()
        idle()
        assertEquals(emptyList<Any>(), app.stored().grants)
        assertEquals("No saved per-origin decisions yet.", rows(screen).single().originText.text.toString())
        // The toolbar's only ImageButton closes the screen and removes the fragment.
        views<ImageButton>(screen.toolbar).single().performClick()
        idle()
        assertEquals(View.GONE, app.binding.settingsContainer.visibility)
        assertNull(app.settings())
    }
}
