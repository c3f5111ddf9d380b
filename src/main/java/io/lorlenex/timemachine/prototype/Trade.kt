/*
 * Holds a trade's profile and entry bar, with an optional exit bar and reason.
 */
package io.lorlenex.timemachine.prototype

data class Trade(val profile: String, val entryBar: Int, val exitBar: Int?, val reason: String?)
