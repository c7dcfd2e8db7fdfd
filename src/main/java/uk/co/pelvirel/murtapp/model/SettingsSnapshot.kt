/*
 * Immutable value bundling the start and current URLs, version strings, last bridge error,
 * per-feature status strings, origin grant entries and a first-run flag, so they can be passed
 * around as one object.
 */
package uk.co.pelvirel.murtapp.model

data class SettingsSnapshot(
    val defaultStartUrl: String,
    val savedStartUrl: String,
    val currentUrl: String,
    val webViewVersion: String,
    val appVersion: String,
    val lastBridgeError: String,
    val notificationsStatus: String,
    val locationStatus: String,
    val vibrationStatus: String,
    val keepAwakeStatus: String,
    val bridgeStatus: String,
    val grants: List<OriginGrantEntry>,
    val firstRunCompleted: Boolean,
)
