/*
 * Persists the most recently loaded URL through the preferences repository.
 */
package uk.co.pelvirel.murtapp

internal suspend fun MainActivity.saveLastLoadedUrl(url: String) {
    preferencesRepository.setLastLoadedUrl(url)
}
