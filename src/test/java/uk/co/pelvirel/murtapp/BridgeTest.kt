package uk.co.pelvirel.murtapp

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.VibratorManager
import android.view.View
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var app: MainActivity
    private lateinit var bridge: Any

    @Before
    fun loadPage() {
        app = launch()
        bridge = app.finishPage("https://site.test/page")
    }

    /**
     * Reads the app and bridge fields on each call, so reassigning them redirects later calls.
     */
    private fun call(command: String, payload: String = "{}") = app.call(bridge, command, payload)

    /** Calls a command that asks for the origin's grant, and allows it once. */
    private fun allowed(command: String, payload: String = "{}"): JSONObject {
        // Null here means the app opened the grant dialog instead of answering; after allowing
        // once, the reply is the last script the app evaluated.
        assertNull(call(command, payload))
        answerDialog(allow = true)
        return app.answer()
    }

    /**
     * The !! fails the test when the app gave no answer at all.
     */
    private fun failure(answer: JSONObject?) = answer!!.let { assertFalse(it.getBoolean("ok")); it.getString("code") }

    @Test
    fun b1GetAppInfoAndB2GetPermissionStatus() {
        val info = call("getAppInfo")!!
        // call numbers ids as command-counter, and the answer echoes that id back.
        assertTrue(info.getString("id").startsWith("getAppInfo-"))
        val data = info.getJSONObject("data")
        assertEquals(listOf("MurtApp", "1.0.0", "https://site.test", "https://site.test/page"),
            listOf("appName", "version", "origin", "currentUrl").map(data::getString))
        val status = call("getPermissionStatus")!!.getJSONObject("data")
        // No notification permission was granted here, while bridgeReady is already true right
        // after finishPage.
        assertFalse(status.getBoolean("notifications"))
        assertTrue(status.getBoolean("bridgeReady"))
        assertEquals("https://site.test", status.getString("origin"))
    }

    @Test
    fun b3ShowNotificationAfterTheGrantAndThePermission() {
        // Two prompts come in order, the origin dialog and then the Android permission; the answer
        // arrives only after both.
        assertNull(call("showNotification", """{"title":"Hi","body":"Your order shipped","options":{"channelKey":"alerts","tapUrl":"https://site.test/orders"}}"""))
        answerDialog(allow = true)
        app.answerPermissions(granted = true)
        assertEquals(true, app.answer().getJSONObject("data").getBoolean("sent"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("murt_alerts", posted.channelId)
        assertEquals("https://site.test/orders", shadowOf(posted.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_NOTIFICATION_URL))
        // The repeat answers at once because both grants stand, and the first notification's tap
        // URL is still /orders afterwards.
        assertTrue(call("showNotification", """{"title":"Hi","body":"Sale","options":{"tapUrl":"https://site.test/sale"}}""")!!.getBoolean("ok"))
        assertEquals("https://site.test/orders", shadowOf(posted.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_NOTIFICATION_URL))
    }

    @Test
    fun b4RequestNotificationPermissionDenied() {
        assertNull(call("requestNotificationPermission"))
        answerDialog(allow = true)
        app.answerPermissions(granted = false)
        // Allowing the origin but refusing Android's permission gives permission_denied rather
        // than origin_denied.
        assertEquals("permission_denied", failure(app.answer()))
    }

    @Test
    fun b5VibrateB6KeepAwakeB8OpenSettings() {
        assertTrue(allowed("vibrate", """{"value":200}""").getJSONObject("data").getBoolean("vibrated"))
        // A value of 200 becomes a single 200 ms vibration.
        assertEquals(200L, shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)
        assertTrue(allowed("keepAwake", """{"enabled":true}""").getJSONObject("data").getBoolean("enabled"))
        assertTrue(app.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(call("openSettings")!!.getJSONObject("data").getBoolean("opened"))
        assertEquals(View.VISIBLE, app.binding.settingsContainer.visibility)
    }

    @Test
    fun b7RequestLocationAnswersTheFix() {
        // With the permission granted up front, only the origin dialog stands before the answer,
        // which reports the simulated location.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
            accuracy = 12f
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        val fix = allowed("requestLocation").getJSONObject("data")
        assertEquals(listOf(48.85, 2.35, 12.0), listOf("latitude", "longitude", "accuracy").map(fix::getDouble))
    }

    @Test
    fun b9UnknownCommandAndMalformedMessage() {
        val answer = call("selfDestruct")
        assertEquals("unsupported_command", failure(answer))
        assertEquals("Unsupported bridge command: selfDestruct", answer!!.getString("message"))
        // Text that is not JSON gets no reply and is only recorded as lastBridgeError.
        assertNull(app.post(bridge, "{not json"))
        assertEquals("Malformed bridge payload.", app.stored().lastBridgeError)
    }

    @Test
    fun g1GrantsLastForTheSessionOrAreRemembered() {
        allowed("vibrate")
        // Allow once lasts for this activity: the repeat needs no dialog.
        assertTrue(call("vibrate")!!.getBoolean("ok"))
        assertNull(call("keepAwake", """{"enabled":true}"""))
        answerDialog(allow = true, remember = true)
        assertNull(call("requestLocation"))
        answerDialog(allow = false, remember = true)
        assertEquals("origin_denied", failure(app.answer()))
        val decisions = app.stored().grants.single().decisions
        assertEquals(GrantDecision.AllowAlways, decisions[BridgeFeature.KeepAwake])
        assertEquals(GrantDecision.DenyAlways, decisions[BridgeFeature.Location])
        // Allowing once is not stored, so Vibration stays Ask.
        assertEquals(GrantDecision.Ask, decisions[BridgeFeature.Vibration])

        // A new activity keeps only remembered decisions: keepAwake passes, location is refused
        // without a dialog, and vibrate asks again.
        app = launch()
        bridge = app.finishPage("https://site.test/other")
        assertTrue(call("keepAwake", """{"enabled":true}""")!!.getBoolean("ok"))
        assertEquals("origin_denied", failure(call("requestLocation")))
        assertNull(call("vibrate"))
    }

    @Test
    fun bridgeRules() {
        // The permission plus remembered grants let notifications answer without prompts, so the
        // loop reaches the limit.
        shadowOf(app.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        remember(BridgeFeature.Notifications, GrantDecision.AllowAlways)
        remember(BridgeFeature.Notifications, GrantDecision.AllowAlways, "https://other.test")
        remember(BridgeFeature.Vibration, GrantDecision.AllowAlways)
        // A frame, or a page not yet finished, has the interface but not the injected script's token.
        assertNull(app.post(bridge, """{"id":"frame-1","command":"vibrate","payload":{}}"""))
        val note = """{"title":"Hi","body":"Hello"}"""
        repeat(5) { assertTrue(call("showNotification", note)!!.getBoolean("ok")) }
        // Five notifications pass; the sixth is rate_limited.
        assertEquals("rate_limited", failure(call("showNotification", note)))
        // An empty pattern and a pattern of five 2000 ms steps are both refused as unsupported.
        assertEquals("unsupported", failure(call("vibrate", """{"value":[]}""")))
        assertEquals("unsupported", failure(call("vibrate", """{"value":[2000,2000,2000,2000,2000]}""")))
        // A decision remembered while the page is open applies on the very next call.
        remember(BridgeFeature.Location, GrantDecision.DenyAlways)
        assertEquals("origin_denied", failure(call("requestLocation")))
        // A new page gets a new token; other.test has notifications remembered, so the blank title
        // is refused as invalid_payload with no dialog.
        bridge = app.finishPage("https://other.test/")
        assertEquals("invalid_payload", failure(call("showNotification", """{"title":" ","body":"Hello"}""")))
    }
}
