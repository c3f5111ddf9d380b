/*
 * Sets two previews side by side over a from–to span, with PnL and drawdown deltas.
 */
package io.lorlenex.timemachine.prototype

data class Comparison(
    val original: Preview,
    val alternative: Preview,
    val from: Int,
    val to: Int,
    val pnlDelta: Double,
    val drawdownDelta: Double,
    val note: String,
    val raw: String,
)
