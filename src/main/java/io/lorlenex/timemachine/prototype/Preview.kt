/*
 * Holds one stage of a mission's replay snapshot and checks it against allocations and other
 * snapshots. The matches and follows methods throw on mismatch. The sameEvidence method returns a
 * Boolean. The frame method extracts one visible bar for playback.
 */
package io.lorlenex.timemachine.prototype

data class Preview(
    val missionId: String,
    val stage: Int,
    val complete: Boolean,
    val capital: Double,
    val feeBps: Double,
    val cashPct: Int,
    val visibleBars: Int,
    val totalBars: Int,
    val profiles: List<Sleeve>,
    val chart: Chart,
    val metrics: Metrics,
    val identity: Identity,
    val trades: List<Trade>,
    val debrief: Debrief?,
    val raw: String,
) {
    /**
     * Throws unless the allocation is ready and shares this mission, cash share and profile ids.
     */
    fun matches(allocation: Allocation) {
        require(allocation.ready && missionId == allocation.missionId && cashPct == allocation.cashPct)
        // Profile ids compare as sets, so order and duplicates do not matter.
        require(profiles.map { it.id }.toSet() == allocation.profiles.toSet())
    }

    fun follows(previous: Preview) {
        // Earlier bars are append-only: with 3 previous visible bars, the first 3 entries of each
        // series here must equal the previous series, and closed trades may not decrease.
        require(
            stage == previous.stage + 1 &&
                identity.sameSource(previous.identity) &&
                missionId == previous.missionId &&
                cashPct == previous.cashPct &&
                profiles.map { it.id } == previous.profiles.map { it.id } &&
                chart.close.take(previous.visibleBars) == previous.chart.close &&
                chart.equity.take(previous.visibleBars) == previous.chart.equity &&
                chart.benchmark.take(previous.visibleBars) == previous.chart.benchmark &&
                chart.cashUnits.take(previous.visibleBars) == previous.chart.cashUnits &&
                chart.exposurePct.take(previous.visibleBars) == previous.chart.exposurePct &&
                chart.contributions.mapValues { (_, values) -> values.take(previous.visibleBars) } == previous.chart.contributions &&
                metrics.closedTrades >= previous.metrics.closedTrades,
        )
    }

    /**
     * Identity is copied across so data-class equality skips it, then sameSource checks it
     * instead; raw text is blanked on both sides.
     */
    fun sameEvidence(other: Preview): Boolean =
        copy(identity = other.identity, raw = "") == other.copy(raw = "") && identity.sameSource(other.identity)

    fun frame(bar: Int): ReplayFrame {
        require(bar in 1..visibleBars)
        // Bars are 1-based, so bar 1 reads index 0.
        val index = bar - 1
        // Trades entered by this bar are kept; a later exit is cleared with its reason, so at bar
        // 5 a trade exiting at bar 8 shows as open.
        return ReplayFrame(
            bar = bar,
            price = chart.close[index],
            equity = chart.equity[index],
            benchmark = chart.benchmark[index],
            cashUnits = chart.cashUnits[index],
            exposurePct = chart.exposurePct[index],
            contributions = chart.contributions.mapValues { (_, values) -> values[index] },
            trades = trades.filter { it.entryBar <= bar }.map { trade ->
                if (trade.exitBar != null && trade.exitBar <= bar) trade else trade.copy(exitBar = null, reason = null)
            },
        )
    }
}
