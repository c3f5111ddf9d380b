/*
 * Immutable set of unit figures: initial, team, benchmark, scale and difference.
 */
package io.lorlenex.timemachine.prototype

data class FinalCapitalReading(
    val initialUnits: Double,
    val teamUnits: Double,
    val benchmarkUnits: Double,
    val scaleUnits: Double,
    val differenceUnits: Double,
)
