/*
 * Tests the reading functions, the JSON contract checks and the view model's selection lock
 * against real answers from NativeBridge.evaluate. Most tests build a request with request, parse
 * it with TimeMachineJson, then copy the parsed result or its metrics with chosen values so that
 * one reading branch is hit at a time. The last test drives TimeMachineViewModel through settled
 * calls, so each step's state is read only after that step has finished.
 */
package io.lorlenex.timemachine.prototype

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The readings, the contract checks and the rules that the jobs rest on, on the engine stand-in's answers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A null compare sends a "preview" action; any compare value switches the action to "compare"
     * and passes that value along with the allocation.
     */
    private fun request(mission: String, stage: Int, cashPct: Int, profiles: List<String>, compare: Int? = null) =
        TimeMachineJson.request(if (compare == null) "preview" else "compare", Allocation(mission, profiles, cashPct), stage, compare)

    /**
     * The defaults give episode_01 at stage 3 with 20 % cash and the trend and reversion profiles;
     * the tests below change one argument at a time.
     */
    private fun preview(mission: String = "episode_01", stage: Int = 3, cashPct: Int = 20, profiles: List<String> = listOf("trend", "reversion")) =
        TimeMachineJson.preview(NativeBridge.evaluate(request(mission, stage, cashPct, profiles)))

    @Test
    fun outcomeReadingTellsEachCaseApart() {
        // Stage 0 and full cash each have a title of their own, checked on otherwise default
        // requests.
        assertEquals("Le départ reste à venir", outcomeReading(preview(stage = 0)).title)
        assertEquals("Tout est resté en cash", outcomeReading(preview(cashPct = 100)).title)
        val result = preview()
        assertEquals("Les profils ont attendu", outcomeReading(result.copy(trades = emptyList())).title)
        // Only the team and benchmark returns change, so each title follows from their signs and
        // order: −2 against −5 is a smaller loss, 2 against 5 a gain behind, −2 against 1 a loss,
        // 5 against 2 a gain ahead.
        fun titleFor(team: Double, benchmark: Double) =
            outcomeReading(result.copy(metrics = result.metrics.copy(pnlPct = team, benchmarkPnlPct = benchmark))).title
        assertEquals("Moins de pertes, pas un gain", titleFor(-2.0, -5.0))
        assertEquals("Un gain, derrière la référence", titleFor(2.0, 5.0))
        assertEquals("Le capital a reculé", titleFor(-2.0, 1.0))
        assertEquals("Un gain au-delà de la référence", titleFor(5.0, 2.0))
        // A team return of 0.004 against a benchmark of 0 is expected to fall into none of the
        // four cases above.
        assertEquals("Un résultat à mettre en perspective", titleFor(0.004, 0.0))
    }

    @Test
    fun cashTradeoffReadsBothDeltasAtTwoDecimals() {
        val original = preview()
        // The comparison evaluates the same default selection at 60 % cash and sets it against the
        // 20 % result.
        val comparison = TimeMachineJson.comparison(NativeBridge.evaluate(request("episode_01", 3, 20, listOf("trend", "reversion"), 60)), original)
        fun headline(pnl: Double, drawdown: Double) = cashTradeoff(comparison.copy(pnlDelta = pnl, drawdownDelta = drawdown)).title
        assertEquals("Plus de rendement, plus de recul", headline(1.0, 1.0))
        assertEquals("Moins de recul, moins de rendement", headline(-1.0, -1.0))
        assertEquals("Plus de rendement, moins de recul", headline(1.0, -1.0))
        assertEquals("Moins de rendement, plus de recul", headline(-1.0, 1.0))
        // Deltas of 0.004 and −0.005 both count as no visible gap, while a zero delta on one side
        // only gives the one-sided headlines that follow.
        assertEquals("Pas d'écart visible à deux décimales", headline(0.004, -0.005))
        assertEquals("Le risque change, peu le rendement affiché", headline(0.0, 1.0))
        assertEquals("Le rendement change, peu la baisse affichée", headline(-1.0, 0.0))
        // Each delta is expected to carry its raw value, the value kept for display (0.004 becomes
        // 0.0), a direction that is null when no gap shows, and a label; the 2.0 scale matches the
        // larger delta here.
        val delta = requireNotNull(cashDeltaReading(comparison.copy(pnlDelta = 0.004, drawdownDelta = 2.0)))
        assertEquals(TradeoffDelta(0.004, 0.0, null, "Pas d'écart visible"), delta.performance)
        assertEquals(TradeoffDelta(2.0, 2.0, false, "Recul amplifié"), delta.drawdown)
        assertEquals(2.0, delta.scalePts, 0.0)
        // An alternative taken at stage 2, set against an original at stage 3, gives no delta
        // reading at all.
        assertNull(cashDeltaReading(comparison.copy(alternative = preview(stage = 2, cashPct = 60))))
    }

    @Test
    fun exposureAndActivityCountFromBar61AndKnowTheTeam() {
        val result = preview(stage = 1)
        // Up to bar 60 there is no exposure sample and no activity; one bar more yields the first
        // sample.
        val observing = exposureReading(result, 60)
        assertEquals(0 to null, observing.samples to observing.meanPct)
        assertEquals(1, exposureReading(result, 61).samples)
        assertEquals(ProfileActivity(0, 0, 0, 0, 0), profileActivity(result, "trend", 60))
        val activity = profileActivity(result, "trend")
        // Every entry is either closed or still open, and a profile outside the team, prudent
        // here, is refused.
        assertEquals(activity.entries, activity.closed + activity.open)
        assertThrows(IllegalArgumentException::class.java) { profileActivity(result, "prudent") }
    }

    @Test
    fun replayShowsEachEventAtItsBarOnly() {
        val result = preview(mission = "episode_02")
        val trade = result.trades.first { it.exitBar != null && it.exitBar!! > it.entryBar }
        // At its entry bar the trade is expected to appear with no exit bar and no reason yet.
        val atEntry = result.frame(trade.entryBar).trades.single { it.entryBar == trade.entryBar && it.profile == trade.profile }
        assertEquals(trade.copy(exitBar = null, reason = null), atEntry)
        assertTrue(ReplayEvent(trade.profile, true, null) in replayEventsAt(result, trade.entryBar))
        assertTrue(ReplayEvent(trade.profile, false, "signal") in replayEventsAt(result, trade.exitBar!!))
        val first = result.trades.minOf { it.entryBar }
        // From bar 1 there is no earlier event, and the next one is the earliest entry bar over
        // all trades.
        assertEquals(EventNavigation(null, first), eventNavigation(result, 1))
        assertEquals("Règle de sortie déclenchée", exitReasonLabel("signal"))
        assertEquals("Fin de l'épisode : clôture des positions restantes", exitReasonLabel("final_close"))
        // A reason with no label of its own, such as stop, gets the generic label instead of
        // failing.
        assertEquals("Sortie enregistrée par le moteur ; motif non traduit", exitReasonLabel("stop"))
    }

    @Test
    fun finalReadingsReconcileAndWaitForTheWholeEpisode() {
        val result = preview(mission = "episode_03")
        val contributions = requireNotNull(finalContributionReading(result))
        // On the finished episode the profile contributions add up to the portfolio change within
        // 1e-6.
        assertEquals(contributions.portfolioChangeUnits, contributions.totalUnits, 1e-6)
        assertEquals(2_000.0, contributions.reserveUnits, 0.0)
        assertEquals(result.chart.equity.last() - result.chart.benchmark.last(), requireNotNull(finalCapitalReading(result)).differenceUnits, 0.0)
        // At stage 2 the episode is not over, so both final readings are null.
        val unfinished = preview(mission = "episode_03", stage = 2)
        assertNull(finalContributionReading(unfinished))
        assertNull(finalCapitalReading(unfinished))
        // A value of −50 on a scale of 100 is expected to give bounds of 0.25 and 0.5; 150 exceeds
        // the scale and is refused.
        assertEquals(ContributionBar(0.25f, 0.5f), contributionBar(-50.0, 100.0))
        assertThrows(IllegalArgumentException::class.java) { contributionBar(150.0, 100.0) }
        val row = contributions.rows.first()
        assertTrue(profileCashExplanation(row.copy(sleeve = row.sleeve.copy(weightPct = 0.0))).startsWith("Allocation nulle"))
        assertTrue(profileCashExplanation(row.copy(activity = row.activity.copy(entries = 0))).startsWith("Aucune entrée"))
        // With a drawdown of 8 and a budget of 10, the expected margin is 8 − 10 = −2 and the
        // budget counts as respected.
        assertEquals(RiskBudgetReading(8.0, 10.0, -2.0, 11.5, true), riskBudgetReading(result.metrics.copy(drawdownPct = 8.0, riskBudgetPct = 10.0, riskRespected = true)))
    }

    @Test
    fun contractRefusesErrorsDisclosuresRewrittenBarsAndMissingEvidence() {
        // An unsupported action comes back as an error envelope, which preview turns into
        // NativeFailure carrying the engine's code.
        val failure = assertThrows(NativeFailure::class.java) { TimeMachineJson.preview(NativeBridge.evaluate("{\"action\":\"replay\"}")) }
        assertEquals("BAD_REQUEST", failure.code)
        val raw = NativeBridge.evaluate(request("episode_01", 1, 20, listOf("trend", "reversion")))
        // A stage 1 response that carries the debrief from a finished run is refused.
        val disclosed = JSONObject(raw).put("debrief", JSONObject(preview().raw).getJSONObject("debrief")).toString()
        assertThrows(IllegalArgumentException::class.java) { TimeMachineJson.preview(disclosed) }
        val earlier = TimeMachineJson.preview(raw)
        val later = preview(stage = 2)
        // A stage 2 result may follow the stage 1 result only while the bars they share are
        // unchanged; shifting every close by 0.01 is enough for it to be refused.
        later.follows(earlier)
        val rewritten = earlier.copy(chart = earlier.chart.copy(close = earlier.chart.close.map { it + 0.01 }))
        assertThrows(IllegalArgumentException::class.java) { later.follows(rewritten) }
        // sameEvidence still holds when only the request identity and the raw text differ.
        assertTrue(later.sameEvidence(later.copy(identity = later.identity.copy(request = "0".repeat(64)), raw = "")))
        val golden = RuntimeEnvironment.getApplication().assets.open("golden-pc.json").bufferedReader().use { it.readText() }
        // Dropping one case from the packaged golden file makes packagedEvidenceSources refuse the
        // whole file.
        val withoutOne = JSONObject(golden).apply { getJSONArray("cases").remove(2) }.toString()
        assertThrows(IllegalArgumentException::class.java) { packagedEvidenceSources(withoutOne) }
    }

    @Test
    fun selectionStaysLockedWhileAResultExists() {
        val model = TimeMachineViewModel(TimeMachineBackend(NativeBridge::evaluate), SessionStore(RuntimeEnvironment.getApplication().cacheDir))
        // The call with no block lets the initial load finish before any selection is made.
        model.settled()
        model.settled { selectMission("episode_02") }
        // This cash change comes before any profile is toggled and is expected to leave the
        // allocation at 20 %.
        model.settled { setCash(30) }
        assertEquals(20, model.state.value.session.allocation.cashPct)
        listOf("trend", "prudent").forEach { model.settled { toggleProfile(it) } }
        model.settled { setCash(100) }
        // Once the mission has started, the mission switch and the profile toggle below are
        // expected to leave the allocation unchanged.
        model.settled { startMission() }
        model.settled { selectMission("episode_03") }
        model.settled { toggleProfile("trend") }
        assertEquals(Allocation("episode_02", listOf("trend", "prudent"), 100), model.state.value.session.allocation)
        repeat(3) { model.settled { reveal() } }
        model.settled { compare() }
        // After three reveals, compare is expected to run from the chosen 100 % cash to 80 %.
        assertEquals(100 to 80, model.state.value.session.comparison?.let { it.from to it.to })
    }
}
