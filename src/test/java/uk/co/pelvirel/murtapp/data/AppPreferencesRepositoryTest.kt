/*
 * Checks, through Robolectric, that AppPreferencesRepository keeps per-origin feature decisions
 * and saved settings, and that a fresh instance on the same context reads back what the first one
 * wrote.
 */
package uk.co.pelvirel.murtapp.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.pelvirel.murtapp.model.BridgeFeature
import uk.co.pelvirel.murtapp.model.GrantDecision

@RunWith(RobolectricTestRunner::class)
class AppPreferencesRepositoryTest {
    @Test
    fun decisionsAndSettingsRules() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val repository = AppPreferencesRepository(context)
        val a = "https://a.test"
        repository.upsertOrigin(a)
        assertEquals(GrantDecision.Ask, repository.getDecision(a, BridgeFeature.Location))
        repository.setOriginDecision(a, BridgeFeature.Location, GrantDecision.AllowAlways)
        // The second call overwrites the first, and the upsert below leaves an existing decision
        // alone, so DenyAlways must survive.
        repository.setOriginDecision(a, BridgeFeature.Location, GrantDecision.DenyAlways)
        repository.upsertOrigin(a)
        assertEquals(GrantDecision.DenyAlways, repository.getDecision(a, BridgeFeature.Location))
        repository.setOriginDecision("https://b.test", BridgeFeature.Vibration, GrantDecision.AllowAlways)
        // Clearing drops b's stored decision, so reading it falls back to Ask, and b is absent
        // from the persisted grant list checked below.
        repository.clearOriginDecisions("https://b.test")
        assertEquals(GrantDecision.Ask, repository.getDecision("https://b.test", BridgeFeature.Vibration))
        repository.setSavedStartUrl("https://saved.test/")
        repository.setLastBridgeError("Oops")

        // A new repository on the same application context reads persisted state; first() takes
        // the first emitted settings snapshot.
        val restarted = AppPreferencesRepository(context).settingsFlow.first()
        assertEquals(listOf(a), restarted.grants.map { it.origin })
        assertEquals(GrantDecision.DenyAlways, restarted.grants.single().decisions[BridgeFeature.Location])
        // Notifications was never set for a, yet the snapshot still reports Ask for it.
        assertEquals(GrantDecision.Ask, restarted.grants.single().decisions[BridgeFeature.Notifications])
        assertEquals(listOf("https://saved.test/", "Oops"), listOf(restarted.savedStartUrl, restarted.lastBridgeError))
        // The given URL replaces the saved start URL set above.
        repository.resetStartUrl("https://example.com/")
        assertEquals("https://example.com/", AppPreferencesRepository(context).currentState().savedStartUrl)
    }
}
