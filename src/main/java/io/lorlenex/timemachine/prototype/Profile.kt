package io.lorlenex.timemachine.prototype

internal data class Profile(val id: String, val name: String, val summary: String, val weakness: String)
