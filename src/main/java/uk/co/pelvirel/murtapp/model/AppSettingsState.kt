/*
 * A snapshot of the stored settings, which applySettingsState copies into the activity's fields.
 */
package uk.co.pelvirel.murtapp.model

data class AppSettingsState(
    val savedStartUrl: String,
    val lastLoadedUrl: String,
    val lastBridgeError: String,
    val firstRunCompleted: Boolean,
    val grants: List<OriginGrantEntry>,
)
