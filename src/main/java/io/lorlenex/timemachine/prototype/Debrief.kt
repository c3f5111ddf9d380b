/*
 * Immutable text bundle: regime title, observation list, risk text, learning.
 */
package io.lorlenex.timemachine.prototype

data class Debrief(
    val regimeTitle: String,
    val observations: List<String>,
    val riskText: String,
    val learning: String,
)
