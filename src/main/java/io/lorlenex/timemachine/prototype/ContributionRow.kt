/*
 * Immutable record tying one sleeve to its units and activity.
 */
package io.lorlenex.timemachine.prototype

data class ContributionRow(
    val sleeve: Sleeve,
    val units: Double,
    val activity: ProfileActivity,
)
