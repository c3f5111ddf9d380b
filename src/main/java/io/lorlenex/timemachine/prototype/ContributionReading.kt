/*
 * Immutable value bundle pairing per-sleeve contribution rows with aggregate unit totals.
 */
package io.lorlenex.timemachine.prototype

data class ContributionReading(
    val rows: List<ContributionRow>,
    val scaleUnits: Double,
    val totalUnits: Double,
    val portfolioChangeUnits: Double,
    val reserveUnits: Double,
    val finalCashUnits: Double,
)
