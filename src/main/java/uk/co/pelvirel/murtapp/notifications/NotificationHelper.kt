/*
 * Builds and posts local notifications on one of two channels, a default-importance general
 * channel and a high-importance alerts channel, and makes tapping one reopen MainActivity with a
 * URL and origin as extras. Each post call first re-creates both channels, then picks the channel
 * from the options, builds a pending intent and notifies. canPostNotifications combines the
 * app-level enabled switch with the Android 13 runtime permission; post itself does not call it.
 */
package uk.co.pelvirel.murtapp.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import uk.co.pelvirel.murtapp.MainActivity
import uk.co.pelvirel.murtapp.R

class NotificationHelper(private val context: Context) {
    companion object {
        const val CHANNEL_GENERAL = "murt_general"
        const val CHANNEL_ALERTS = "murt_alerts"
    }

    fun ensureChannels() {
        // With no NotificationManager available, no channels are created and the method returns
        // quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val general = NotificationChannel(
            CHANNEL_GENERAL,
            context.getString(R.string.notification_channel_default_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = context.getString(R.string.notification_channel_default_desc)
        }
        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            context.getString(R.string.notification_channel_alerts_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.notification_channel_alerts_desc)
        }
        manager.createNotificationChannels(listOf(general, alerts))
    }

    fun canPostNotifications(): Boolean {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Below API 33 there is no runtime notification permission, so only the enabled switch
        // decides the result.
        return enabled && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            )
    }

    fun post(
        origin: String,
        title: String,
        body: String,
        options: JSONObject?,
        currentUrl: String?,
    ) {
        ensureChannels()
        // optString yields an empty string for a missing key, so only "alerts" in any letter case
        // (for example "ALERTS") selects the alerts channel; anything else, or null options, falls
        // to general.
        val channelKey = options?.optString("channelKey")?.lowercase()
        val channelId = if (channelKey == "alerts") CHANNEL_ALERTS else CHANNEL_GENERAL
        // A missing or blank tapUrl falls back to currentUrl, which may itself be null, so the URL
        // extra can be null.
        val tapUrl = options?.optString("tapUrl")?.takeIf { it.isNotBlank() } ?: currentUrl

        val intent = Intent(context, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the top and hands it the intent instead of
            // stacking a new instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(MainActivity.EXTRA_NOTIFICATION_URL, tapUrl)
            putExtra(MainActivity.EXTRA_NOTIFICATION_ORIGIN, origin)
        }
        // Keyed like the notification ID below, so each visible notification keeps its own extras.
        val pending = PendingIntent.getActivity(
            context,
            (origin + title + body).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (channelId == CHANNEL_ALERTS) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The ID comes from the joined text, so posting the same origin, title and body twice
        // replaces the first notification rather than adding a second.
        NotificationManagerCompat.from(context).notify((origin + title + body).hashCode(), notif)
    }
}
