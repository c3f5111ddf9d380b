/*
 * Marks whether a profile's replay event is an entry, with optional reason.
 */
package io.lorlenex.timemachine.prototype

data class ReplayEvent(val profile: String, val entry: Boolean, val reason: String?)
