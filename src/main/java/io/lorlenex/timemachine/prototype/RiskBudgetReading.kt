/*
 * Immutable value holding drawdown, budget, difference and scale figures, plus a respected flag.
 */
package io.lorlenex.timemachine.prototype

data class RiskBudgetReading(
    val drawdownPct: Double,
    val budgetPct: Double,
    val differencePts: Double,
    val scalePct: Double,
    val respected: Boolean,
)
