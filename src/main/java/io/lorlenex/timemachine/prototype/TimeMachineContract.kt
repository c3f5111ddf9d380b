/*
 * Shared constants: a schema identifier, accepted mission and profile ids, and a JSON size cap of
 * 524,288 bytes.
 */
package io.lorlenex.timemachine.prototype

const val NATIVE_SCHEMA = "lorlenex.time_machine.v1"
val MISSION_IDS: Set<String> = setOf("episode_01", "episode_02", "episode_03")
val PROFILE_IDS: Set<String> = setOf("trend", "reversion", "prudent")
const val MAX_JSON_BYTES = 512 * 1024
