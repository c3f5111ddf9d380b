/*
 * Immutable value type grouping equity, percentage results, closed-trade count and whether the
 * risk budget held.
 */
package io.lorlenex.timemachine.prototype

public data class Metrics(
    val equity: Double,
    val pnlPct: Double,
    val drawdownPct: Double,
    val benchmarkPnlPct: Double,
    val cashPnlPct: Double,
    val exposurePct: Double,
    val closedTrades: Int,
    val riskBudgetPct: Double,
    val riskRespected: Boolean,
)
