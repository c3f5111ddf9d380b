/*
 * Value type pairing an outcome title with its explanation text.
 */
package io.lorlenex.timemachine.prototype

public data class OutcomeReading(
    val title: String,
    val explanation: String,
)
