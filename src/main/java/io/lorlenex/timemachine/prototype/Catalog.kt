/*
 * Bundles mission and profile lists with a capital figure and a feeBps value.
 */
package io.lorlenex.timemachine.prototype

data class Catalog(
    val missions: List<Mission>,
    val profiles: List<Profile>,
    val capital: Double,
    val feeBps: Double,
)
