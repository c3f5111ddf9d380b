/*
 * Immutable value holding an id, name, weight percentage and contribution units.
 */
package io.lorlenex.timemachine.prototype

data class Sleeve(
    val id: String,
    val name: String,
    val weightPct: Double,
    val contributionUnits: Double,
)
