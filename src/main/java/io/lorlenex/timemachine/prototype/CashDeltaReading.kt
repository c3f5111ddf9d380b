/*
 * Pairs performance and drawdown TradeoffDelta values with a scale in points.
 */
package io.lorlenex.timemachine.prototype

data class CashDeltaReading(
    val performance: TradeoffDelta,
    val drawdown: TradeoffDelta,
    val scalePts: Double,
)
