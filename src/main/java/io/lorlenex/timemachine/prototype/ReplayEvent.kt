package io.lorlenex.timemachine.prototype

internal data class ReplayEvent(val profile: String, val entry: Boolean, val reason: String?)
