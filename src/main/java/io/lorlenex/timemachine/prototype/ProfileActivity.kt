/*
 * Counts a profile's entries and bars; flat bars are observed minus held.
 */
package io.lorlenex.timemachine.prototype

data class ProfileActivity(
    val entries: Int,
    val closed: Int,
    val open: Int,
    val observedBars: Int,
    val heldBars: Int,
) {
    val flatBars: Int get() = observedBars - heldBars
}
