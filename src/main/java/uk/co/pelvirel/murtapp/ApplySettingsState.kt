/*
 * Copies a stored settings snapshot into the activity's fields, then refreshes the settings view
 * if it is showing.
 */
package uk.co.pelvirel.murtapp

import uk.co.pelvirel.murtapp.model.AppSettingsState

internal fun MainActivity.applySettingsState(state: AppSettingsState) {
    // Blank URLs fall back: the start URL to the default string resource, the last URL to the
    // current one.
    savedStartUrl = state.savedStartUrl.ifBlank { getString(R.string.default_start_url) }
    currentUrl = state.lastLoadedUrl.ifBlank { currentUrl }
    lastBridgeError = state.lastBridgeError
    firstRunCompleted = state.firstRunCompleted
    originGrants = state.grants
    refreshSettingsIfVisible()
}
