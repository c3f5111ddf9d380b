/*
 * Derives per-profile readings from a Preview: activity counts over observed bars, final
 * contribution rows with a shared scale, bar geometry for display, and a cash explanation.
 * contributionBar expects the scale built in finalContributionReading.
 */
package io.lorlenex.timemachine.prototype

import kotlin.math.abs

const val CONTRIBUTION_ACCOUNTING = "Contributions = variation du capital des profils, pondérée par leur allocation initiale. Frais déjà inclus : ne pas les soustraire une seconde fois. La somme des séries natives, avant arrondi, correspond à la variation du capital de l'équipe ; un centime d'écart peut apparaître entre les valeurs affichées."

const val TRADE_ACCOUNTING = "Le journal natif fournit les entrées et sorties, pas le gain ni les frais en unités de chaque trade. Aucun PnL par trade n'est estimé ici."

fun profileActivity(
    result: Preview,
    profile: String,
    bar: Int = result.visibleBars,
): ProfileActivity {
    // Throws IllegalArgumentException when the id is not among result.profiles.
    require(result.profiles.any { it.id == profile })
    val trades = result.frame(bar).trades.filter { it.profile == profile }
    // Bars are observed from bar 61 onwards, up to the cut or the last bar.
    val observed = 61..minOf(bar, result.totalBars - 1)
    // A bar is held when any trade covers it, entry inclusive and exit exclusive, with open trades
    // running on; overlapping trades count it once. Example: bar 100 and totalBars 80 give 61..79,
    // 19 bars; a bar below 61 gives an empty range.
    val held = observed.count { sample ->
        trades.any { it.entryBar <= sample && (it.exitBar?.let { exit -> sample < exit } ?: true) }
    }
    return ProfileActivity(
        entries = trades.size,
        closed = trades.count { it.exitBar != null },
        open = trades.count { it.exitBar == null },
        observedBars = observed.count(),
        heldBars = held,
    )
}

fun finalContributionReading(result: Preview): ContributionReading? {
    // Rows read the last point of each series, so only a complete preview with every bar visible
    // is read.
    if (!result.complete || result.visibleBars != result.totalBars) {
        return null
    }
    // getValue throws if a profile has no series, and last() throws on an empty one.
    val rows = result.profiles.map { sleeve ->
        ContributionRow(
            sleeve = sleeve,
            units = result.chart.contributions.getValue(sleeve.id).last(),
            activity = profileActivity(result, sleeve.id),
        )
    }
    // Kept at least 1.0 so every row fits within a positive scale; profiles must be non-empty or
    // maxOf throws. Example: units 250 and -400 give 400.
    val scale = maxOf(1.0, rows.maxOf { abs(it.units) })
    val total = rows.sumOf { it.units }
    val movement = result.chart.equity.last() - result.capital
    val declaredCashUnits = result.capital * result.cashPct / 100.0
    val cashAtCutUnits = result.chart.cashUnits.last()
    return ContributionReading(rows, scale, total, movement, declaredCashUnits, cashAtCutUnits)
}

fun contributionBar(units: Double, scaleUnits: Double): ContributionBar {
    // Non-finite input, a non-positive scale or units beyond it would place the bar outside 0..1.
    require(units.isFinite() && scaleUnits.isFinite() && scaleUnits > 0.0 && abs(units) <= scaleUnits)
    // Zero sits at 0.5; -200 over 400 gives 0.25, so the bar spans 0.25 to 0.5.
    val end = (0.5 + (units / scaleUnits) / 2.0).toFloat()
    return ContributionBar(start = minOf(0.5f, end), end = maxOf(0.5f, end))
}

fun profileCashExplanation(row: ContributionRow): String = when {
    // Checked first, so a zero-weight profile gets this message even with entries.
    row.sleeve.weightPct == 0.0 -> "Allocation nulle : aucun capital confié, aucune activité financée."
    row.activity.entries == 0 -> "Aucune entrée : la part de ce profil est restée en cash."
    else -> "${row.activity.flatBars}/${row.activity.observedBars} barres sans position. Le cash détenu pendant les positions n'est pas ventilé par profil dans le reçu."
}
