/*
 * Value type for one mission: id, display texts and risk budget.
 */
package io.lorlenex.timemachine.prototype

public data class Mission(
    val id: String,
    val label: String,
    val brief: String,
    val riskBudgetPct: Double,
)
