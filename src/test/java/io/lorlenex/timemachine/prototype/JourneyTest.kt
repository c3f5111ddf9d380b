/*
 * End-to-end Robolectric tests that drive MainActivity through AppDriver by test tag. They check
 * both the view model state and the texts on screen. Many expected values come from the same
 * reading helpers the screens call, such as outcomeReading, cashTradeoff and finalCapitalReading.
 * Those tests therefore check wiring and formatting, not the figures themselves. Most tests begin
 * with app.start, which picks a mission, two profiles and a reserve, then locks and starts.
 */
package io.lorlenex.timemachine.prototype

import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 2 to 11, as a player meets them from MainActivity on the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class JourneyTest {
    /**
     * JUnit builds a new instance for each test method, so every test launches its own activity.
     * close() ends it after each test.
     */
    private val app = AppDriver()
    /**
     * Throws when no result is present, so it is read only after a start.
     */
    private val result: Preview get() = requireNotNull(app.state.session.result)

    @After
    fun close() = app.close()

    @Test
    fun choosesAMissionAndGoesBack() {
        app.click("tm_mission_episode_02")
        assertEquals("allocation", app.state.screen)
        assertTrue(app.texts().containsAll(listOf("Épisode 2 · Les dents de scie", "Composer l'équipe", "Impulsion", "Retour", "Sentinelle")))
        app.click("tm_back")
        assertEquals("missions", app.state.screen)
        assertNull(app.state.session.allocation.missionId)
    }

    @Test
    fun composesATeamOfTwoProfiles() {
        app.click("tm_mission_episode_01")
        // The third click is ignored because the team already holds two profiles.
        listOf("trend", "prudent", "reversion").forEach { app.click("tm_profile_$it") }
        assertEquals(listOf("trend", "prudent"), app.state.session.allocation.profiles)
        // The two spaces on each side of the dot are part of the expected text.
        assertEquals("Deux profils  ·  2/2", app.text("tm_profile_count"))
        app.click("tm_profile_trend")
        assertEquals("Deux profils  ·  1/2", app.text("tm_profile_count"))
        // With one profile left, locking is not allowed.
        assertFalse(app.enabled("tm_lock_start"))
    }

    @Test
    fun setsTheCashReserve() {
        app.click("tm_mission_episode_01")
        app.click("tm_cash_60")
        assertEquals(60, app.state.session.allocation.cashPct)
        assertTrue("0/2 profils · cash 60 %" in app.texts())
    }

    @Test
    fun locksAndStartsOnChapterOne() {
        app.start()
        assertEquals("replay", app.state.screen)
        // Chapter 1 reveals 60 bars, and the cursor starts on the last one.
        assertEquals(60, result.visibleBars)
        assertTrue(app.texts().containsAll(listOf("Chapitre 1 sur 4", "Barre 60 sur 60", "Le départ reste à venir", "Révéler le chapitre 2")))
    }

    @Test
    fun revealsEveryChapterUpToTheResult() {
        app.start()
        app.click("tm_reveal_1")
        assertTrue("Chapitre 2 sur 4" in app.texts())
        app.click("tm_reveal_2")
        assertEquals("Révéler le bilan", app.text("tm_reveal_3"))
        app.click("tm_reveal_3")
        assertEquals("debrief", app.state.screen)
        // After the third reveal all 240 bars are visible and the result is complete.
        assertTrue(result.complete && result.visibleBars == 240)
        assertEquals(setOf("episode_01"), app.state.session.completedMissionIds)
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun cancelsARunningCalculation() {
        app.click("tm_mission_episode_01")
        listOf("trend", "reversion").forEach { app.click("tm_profile_$it") }
        // Holds every Dispatchers.Default thread so that the calculation is still running when
        // the player cancels it.
        val threads = maxOf(2, Runtime.getRuntime().availableProcessors())
        val held = CountDownLatch(threads)
        val gate = CountDownLatch(1)
        repeat(threads) { GlobalScope.launch(Dispatchers.Default) { held.countDown(); gate.await() } }
        held.await()
        // Both clicks skip settling, because waiting for busy to clear would hang while the pool
        // is held.
        app.click("tm_lock_start", settle = false)
        app.click("tm_cancel", settle = false)
        // Releasing the gate lets the cancelled work finish, and settle then waits for the model
        // to go idle.
        gate.countDown()
        app.settle()
        assertNull(app.state.session.result)
        assertEquals("Fin du calcul natif annulé", app.text("tm_status"))
        assertTrue(app.enabled("tm_lock_start"))
    }

    @Test
    fun replaysARevealedChapterBarByBar() {
        app.start(mission = "episode_02")
        app.click("tm_reveal_1")
        // Bar 120 is the end of chapter 2. The expected previous event is computed the same way
        // the arrow computes it.
        val navigation = eventNavigation(result, 120)
        val bar = requireNotNull(navigation.previous)
        app.click("tm_event_prev")
        assertEquals("Barre $bar sur 120", app.text("tm_bar_label"))
        val frame = result.frame(bar)
        val events = replayEventsAt(result, bar)
        // The bar reached by the arrow must carry at least one event, so an entry or exit line is
        // on screen.
        assertTrue(events.isNotEmpty())
        assertTrue(app.texts().any { it.startsWith("Prix ${frame.price.fr()} ·") })
        assertTrue(app.texts().any { it.endsWith("entre en position") || it.contains(" sort : ") })
        assertTrue(TRADE_ACCOUNTING in app.texts())
        app.slide("tm_bar", 30)
        assertEquals("Barre 30 sur 120", app.text("tm_bar_label"))
        // At bar 30 of episode 2 there is no exposure yet and no earlier event, so only the next
        // arrow is enabled.
        assertTrue("Observation : aucune exposition avant la barre 61" in app.texts())
        assertFalse(app.enabled("tm_event_prev"))
        assertTrue(app.enabled("tm_event_next"))
    }

    @Test
    fun readsTheDebriefOfACompleteResult() {
        app.start(mission = "episode_03")
        app.revealAll()
        val capital = requireNotNull(finalCapitalReading(result))
        val contributions = requireNotNull(finalContributionReading(result))
        val debrief = requireNotNull(result.debrief)
        assertEquals(outcomeReading(result).title, app.text("tm_outcome"))
        assertTrue(app.text("tm_final_capital").endsWith(capital.differenceUnits.fr()))
        // The risk line ends in "respecté" or in the "pts" of the exceeded amount, depending on
        // the budget reading.
        assertTrue(app.text("tm_risk").endsWith(if (riskBudgetReading(result.metrics).respected) "respecté" else "pts"))
        contributions.rows.forEach { assertTrue(profileCashExplanation(it) in app.texts()) }
        assertTrue(app.texts().containsAll(listOf(CONTRIBUTION_ACCOUNTING, debrief.regimeTitle, debrief.riskText, debrief.learning) + debrief.observations.map { "• $it" }))
    }

    @Test
    fun comparesAnotherCashReserve() {
        app.start(mission = "episode_03")
        app.revealAll()
        app.click("tm_compare")
        val comparison = requireNotNull(app.state.session.comparison)
        // With the default 20 % reserve, the comparison is expected to run at 40 %.
        assertEquals(20 to 40, comparison.from to comparison.to)
        assertEquals(cashTradeoff(comparison).title, app.text("tm_tradeoff"))
        val delta = requireNotNull(cashDeltaReading(comparison))
        assertTrue(app.texts().containsAll(listOf(comparison.note, "Baisse maximale : ${delta.drawdown.visiblePoints.fr()} pts · ${delta.drawdown.meaning}")))
    }

    @Test
    fun playsAgainWithTheSameTeamOrAFreshOneThenRestarts() {
        app.start(cashPct = 40)
        app.revealAll()
        app.click("tm_retry")
        // Retry keeps the mission, both profiles and the 40 % reserve, and returns to the
        // allocation screen.
        assertEquals(Allocation("episode_01", listOf("trend", "reversion"), 40), app.state.session.allocation)
        assertEquals("allocation", app.state.screen)
        app.click("tm_lock_start")
        app.revealAll()
        app.click("tm_new_attempt")
        // A new attempt keeps only the mission, so a different pair can be picked.
        assertEquals(Allocation("episode_01"), app.state.session.allocation)
        listOf("trend", "prudent").forEach { app.click("tm_profile_$it") }
        app.click("tm_lock_start")
        app.revealAll()
        app.click("tm_restart")
        assertEquals("missions", app.state.screen)
        // After restart the episode card shows both marks, joined and capitalised.
        assertTrue("Exploré · terminé" in app.texts())
    }
}
