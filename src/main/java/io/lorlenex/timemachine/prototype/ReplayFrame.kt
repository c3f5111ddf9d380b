/*
 * Immutable snapshot of one replay bar, pairing price, equity and benchmark with cash, exposure,
 * contributions and trades.
 */
package io.lorlenex.timemachine.prototype

data class ReplayFrame(
    val bar: Int,
    val price: Double,
    val equity: Double,
    val benchmark: Double,
    val cashUnits: Double,
    val exposurePct: Double,
    val contributions: Map<String, Double>,
    val trades: List<Trade>,
)
