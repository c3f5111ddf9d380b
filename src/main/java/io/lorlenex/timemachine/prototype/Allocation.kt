/*
 * Holds a chosen mission, up to two distinct profiles and a cash percentage, plus the checks that
 * keep them consistent.
 */
package io.lorlenex.timemachine.prototype

data class Allocation(
    val missionId: String? = null,
    val profiles: List<String> = emptyList(),
    val cashPct: Int = 20,
) {
    val ready: Boolean
        get() = missionId in MISSION_IDS && profiles.size == 2 && profiles.toSet().size == 2

    fun validate() {
        require(missionId == null || missionId in MISSION_IDS)
        require(profiles.size <= 2 && profiles.toSet().size == profiles.size && profiles.all { it in PROFILE_IDS })
        // Only 0, 20, 40, 60, 80 or 100 pass.
        require(cashPct in 0..100 && cashPct % 20 == 0)
        // Profiles need a mission.
        require(missionId != null || profiles.isEmpty())
    }
}
