/*
 * Builds a per-mission map of source identities from a packaged JSON case file, reading only
 * preview cases and throwing on oversized input, a wrong schema tag, conflicting previews of one
 * mission or a mission set that differs from the expected one.
 */
package io.lorlenex.timemachine.prototype

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
public fun packagedEvidenceSources(raw: String): Map<String, Identity> {
    // The UTF-8 size is checked before parsing.
    require(raw.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
    val root = JSONObject(raw)
    require(root.getString("schema") == "lorlenex.time_machine_pc_cases.v1")
    val cases = root.getJSONArray("cases")
    val result = linkedMapOf<String, Identity>()
    for (index in 0 until cases.length()) {
        val case = cases.getJSONObject(index)
        if (case.getJSONObject("request").getString("action") != "preview") continue
        val preview = TimeMachineJson.preview(case.getJSONObject("response").toString())
        // Repeated previews of one mission must all point at the same source.
        result[preview.missionId]?.also { require(it.sameSource(preview.identity)) }
        result[preview.missionId] = preview.identity
    }
    // Comparing whole key sets means a missing mission id and an extra one both fail.
    require(result.keys == MISSION_IDS)
    return result
}
