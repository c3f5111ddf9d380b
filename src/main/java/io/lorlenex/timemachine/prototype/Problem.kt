package io.lorlenex.timemachine.prototype

/**
 * A problem shown to the player: code is the machine-readable tag, message the text on screen.
 */
data class Problem(val code: String, val message: String)
