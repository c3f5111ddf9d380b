/*
 * Holds the whole screen state as one immutable value. screen picks the step from the session in
 * order: complete result, any result, chosen mission, otherwise the mission list.
 */
package io.lorlenex.timemachine.prototype

data class TimeMachineState(
    val catalog: Catalog? = null,
    val session: Session = Session(),
    val busy: Boolean = false,
    val canCancel: Boolean = false,
    val status: String = "",
    val cancelled: Boolean = false,
    val problem: Problem? = null,
    val restored: Boolean = false,
) {
    val screen: String
        get() = when {
            session.result?.complete == true -> "debrief"
            session.result != null -> "replay"
            session.allocation.missionId != null -> "allocation"
            else -> "missions"
        }
}
