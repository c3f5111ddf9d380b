/*
 * Turns a replayed Preview or a cash-reserve Comparison into values ready for display: chart
 * scales, signed deltas with French labels, exposure counts, event navigation and headline texts.
 * finalCapitalReading and cashDeltaReading return null until every result involved is complete and
 * fully revealed. The first 60 bars are treated as observation only, so exposure and navigation
 * skip them, and outcomeReading checks for them first. Throughout, a band of ±0.005 counts as no
 * visible change.
 */
package io.lorlenex.timemachine.prototype

import kotlin.math.abs
import kotlin.math.max

/** Start capital, final team and benchmark capital, and the scale that fits all three. */
fun finalCapitalReading(result: Preview): FinalCapitalReading? {
    // Gating on full reveal means last() reads the final bar rather than the bar currently on
    // screen.
    if (!result.complete || result.visibleBars != result.totalBars) return null
    val team = result.chart.equity.last()
    val benchmark = result.chart.benchmark.last()
    // One scale fits all three bars; for example, capital 10000, team 9500 and benchmark 11000
    // give 11000.
    val largest = max(result.capital, max(team, benchmark))
    return FinalCapitalReading(
        result.capital,
        team,
        benchmark,
        largest,
        team - benchmark,
    )
}

fun riskBudgetReading(metrics: Metrics): RiskBudgetReading {
    val overrun = metrics.drawdownPct - metrics.riskBudgetPct
    // The scale gets 15% headroom and never drops below 1.15; for example, drawdown 0.4 and budget
    // 0.5 give max(0.4, 0.5, 1.0) × 1.15 = 1.15.
    val tallest = max(metrics.drawdownPct, max(metrics.riskBudgetPct, 1.0)) * 1.15
    return RiskBudgetReading(
        metrics.drawdownPct,
        metrics.riskBudgetPct,
        overrun,
        tallest,
        metrics.riskRespected,
    )
}

fun tradeoffDelta(points: Double, lowerIsBetter: Boolean): TradeoffDelta {
    require(points.isFinite())
    // Values that round to zero at two decimals are shown as zero: 0.004 becomes 0.0, while 0.006
    // stays.
    val displayed = if (abs(points) <= 0.005) 0.0 else points
    // Null means no visible change. Otherwise a negative value counts as better only when
    // lowerIsBetter is set.
    val improvement = if (displayed == 0.0) null else if (lowerIsBetter) displayed < 0 else displayed > 0
    val label = when {
        displayed == 0.0 -> "Pas d'écart visible"
        lowerIsBetter && displayed < 0 -> "Recul réduit"
        lowerIsBetter -> "Recul amplifié"
        displayed > 0 -> "Rendement en hausse"
        else -> "Rendement en baisse"
    }
    // The raw points are kept next to the displayed value, so the rounding band only affects
    // presentation.
    return TradeoffDelta(points, displayed, improvement, label)
}

fun cashDeltaReading(comparison: Comparison): CashDeltaReading? {
    if (!comparison.original.complete || !comparison.alternative.complete) return null
    if (comparison.original.visibleBars != comparison.original.totalBars ||
        comparison.alternative.visibleBars != comparison.alternative.totalBars) return null
    val pnl = tradeoffDelta(comparison.pnlDelta, lowerIsBetter = false)
    val drawdown = tradeoffDelta(comparison.drawdownDelta, lowerIsBetter = true)
    // The shared axis fits the larger displayed delta, with a floor of 0.01 so that two zero
    // deltas still give a non-empty scale.
    return CashDeltaReading(
        pnl,
        drawdown,
        max(0.01, max(abs(pnl.visiblePoints), abs(drawdown.visiblePoints))),
    )
}

/**
 * Unknown engine reasons get a generic label instead of the raw code.
 */
fun exitReasonLabel(reason: String): String = when (reason) {
    "signal", "signal_exit" -> "Règle de sortie déclenchée"
    "final_close" -> "Fin de l'épisode : clôture des positions restantes"
    else -> "Sortie enregistrée par le moteur ; motif non traduit"
}

/** The first 60 bars are observation only, so exposure is counted from bar 61. */
fun exposureReading(result: Preview, bar: Int = result.visibleBars): ExposureReading {
    require(bar in 1..result.visibleBars)
    // take(lastBar) keeps the first lastBar values and drop(60) removes the observation bars. For
    // example, bar 100 with 250 total bars keeps indices 60–99, which is 40 values. At bar 60 or
    // earlier the list is empty and the average is null.
    val lastBar = bar.coerceAtMost(result.totalBars - 1)
    val values = result.chart.exposurePct.take(lastBar).drop(60)
    return ExposureReading(
        61,
        lastBar,
        values.size,
        values.count { abs(it) < 1e-9 },
        if (values.isEmpty()) null else values.average(),
    )
}

fun replayEventsAt(result: Preview, bar: Int): List<ReplayEvent> {
    val frame = result.frame(bar)
    // A trade that opens and closes on the same bar yields two events, entry first.
    return frame.trades.flatMap { trade ->
        buildList {
            if (trade.entryBar == bar) add(ReplayEvent(trade.profile, true, null))
            if (trade.exitBar == bar) add(ReplayEvent(trade.profile, false, trade.reason))
        }
    }
}

fun eventNavigation(result: Preview, bar: Int): EventNavigation {
    require(bar in 1..result.visibleBars)
    // Entry and exit bars are collected from 61 up to the revealed bar and deduplicated. Previous
    // and next are the nearest such bars strictly before and after the given bar, or null.
    val bars = result.trades.flatMap { listOfNotNull(it.entryBar, it.exitBar) }
        .filter { it in 61..result.visibleBars }
        .distinct()
        .sorted()
    return EventNavigation(
        bars.lastOrNull { it < bar },
        bars.firstOrNull { it > bar },
    )
}

fun outcomeReading(result: Preview): OutcomeReading {
    val team = result.metrics.pnlPct
    val versusBenchmark = team - result.metrics.benchmarkPnlPct
    // Branches are checked in order, so the earlier ones win. For example, team −1.0 with
    // versusBenchmark +2.0 gives "Moins de pertes"; cashPct 100 never reaches the trade checks.
    return when {
        result.visibleBars <= 60 -> OutcomeReading("Le départ reste à venir",
            "Les 60 premières barres servent à observer. Aucun profil ni la référence n'est encore entré.")
        result.cashPct == 100 -> OutcomeReading("Tout est resté en cash",
            "Aucune position de l'équipe : conserver le capital ne démontre pas une capacité à choisir les entrées. La référence, elle, a suivi le marché.")
        result.trades.isEmpty() -> OutcomeReading("Les profils ont attendu",
            "Aucune entrée sur la période révélée. Un capital au repos ne valide pas une stratégie.")
        team < -0.005 && versusBenchmark > 0.005 -> OutcomeReading("Moins de pertes, pas un gain",
            "L'équipe a perdu du capital, mais moins qu'acheter-conserver. La performance relative et le résultat absolu racontent deux choses différentes.")
        team > 0.005 && versusBenchmark < -0.005 -> OutcomeReading("Un gain, derrière la référence",
            "Le capital a progressé, mais acheter-conserver a fait davantage sur cette même période. Un gain ne suffit pas à démontrer un avantage.")
        team < -0.005 -> OutcomeReading("Le capital a reculé",
            "Les règles et les frais ont produit une perte sur la période révélée. Ce constat reste distinct du budget de baisse.")
        team > 0.005 && versusBenchmark > 0.005 -> OutcomeReading("Un gain au-delà de la référence",
            "L'équipe termine cette période devant acheter-conserver. Il s'agit d'un résultat sur ce scénario synthétique, pas d'une prévision.")
        else -> OutcomeReading("Un résultat à mettre en perspective",
            "Comparez séparément le capital final, acheter-conserver et la baisse maximale. Un écart affiché comme nul ne prouve pas l'équivalence des règles.")
    }
}

fun cashTradeoff(comparison: Comparison): OutcomeReading {
    val pnl = comparison.pnlDelta
    val drawdown = comparison.drawdownDelta
    // Both deltas use the ±0.005 band. The last two branches cover cases where exactly one delta
    // falls inside it.
    val headline = when {
        pnl > 0.005 && drawdown > 0.005 -> "Plus de rendement, plus de recul"
        pnl < -0.005 && drawdown < -0.005 -> "Moins de recul, moins de rendement"
        pnl > 0.005 && drawdown < -0.005 -> "Plus de rendement, moins de recul"
        pnl < -0.005 && drawdown > 0.005 -> "Moins de rendement, plus de recul"
        abs(pnl) <= 0.005 && abs(drawdown) <= 0.005 -> "Pas d'écart visible à deux décimales"
        abs(pnl) <= 0.005 -> "Le risque change, peu le rendement affiché"
        else -> "Le rendement change, peu la baisse affichée"
    }
    return OutcomeReading(
        headline,
        "Seule la réserve initiale passe de ${comparison.from} % à ${comparison.to} %. " +
            "Ce compromis est mesuré sur le même scénario déjà connu, sans garantie pour un autre marché.",
    )
}
