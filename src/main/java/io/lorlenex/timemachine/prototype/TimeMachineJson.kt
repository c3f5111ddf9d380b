/*
 * Builds request JSON for a native engine and turns its catalog, preview and comparison responses
 * into model objects, rejecting any response whose schema, sizes or arithmetic do not hold. Each
 * response parser starts with envelope, which bounds the size, checks the schema tag and turns an
 * error status into NativeFailure; comparison runs preview on both nested results. encodeSession
 * stores the raw responses, and decodeSession parses them again through preview and comparison, so
 * restored state is checked as strictly as live output. selectionAfterUpdate clears the results
 * from stored JSON before decoding it. Private JSON extensions enforce types, finiteness and
 * length bounds on every read.
 */
package io.lorlenex.timemachine.prototype

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

internal object TimeMachineJson {
    /**
     * Catalog requests carry only the action. Preview and compare add the validated allocation and
     * stage. compareCashPct is allowed only for compare and must be a multiple of 20 that differs
     * from the current cash, so cash 40 with compare 60 passes and compare 50 fails.
     */
    fun request(action: String, allocation: Allocation = Allocation(), stage: Int = 0, compareCashPct: Int? = null): String {
        require(action in setOf("catalog", "preview", "compare"))
        val value = JSONObject().put("action", action)
        if (compareCashPct != null) {
            require(action == "compare" && compareCashPct in 0..100 && compareCashPct % 20 == 0 && compareCashPct != allocation.cashPct)
            value.put("compareCashPct", compareCashPct)
        }
        if (action != "catalog") {
            allocation.validate()
            // The stage range 0..3 matches the four stages the catalog must declare, and compare
            // is allowed only at the final stage 3.
            require(allocation.ready && stage in 0..3 && (action != "compare" || stage == 3))
            value.put("missionId", allocation.missionId)
                .put("profiles", JSONArray(allocation.profiles))
                .put("cashPct", allocation.cashPct)
                .put("stage", stage)
        }
        return value.toString()
    }

    // Checks size and schema of a native response and turns an error status into a NativeFailure.
    private fun envelope(raw: String): JSONObject {
        // The bound counts UTF-8 bytes rather than characters.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) { "Native response exceeds the prototype bound" }
        // Malformed text makes the JSONObject constructor throw before any field is read.
        val json = JSONObject(raw)
        require(json.text("schema") == NATIVE_SCHEMA)
        return when (json.text("status")) {
            "ok" -> json
            "error" -> throw NativeFailure(json.text("errorCode"), json.text("message"))
            else -> error("Invalid response status")
        }
    }

    fun catalog(raw: String): Catalog {
        val json = envelope(raw)
        // The catalog must declare exactly four stages, which matches preview's stage range 0..3.
        require(json.integer("stages") == 4)
        val missions = json.getJSONArray("missions").objects().map {
            Mission(it.text("id"), it.text("label"), it.text("brief"), it.number("riskBudgetPct"))
        }
        val profiles = json.getJSONArray("profiles").objects().map {
            Profile(it.text("id"), it.text("name"), it.text("summary"), it.text("weakness"))
        }
        // There must be three entries whose ids, as a set, equal MISSION_IDS exactly.
        require(missions.size == 3 && missions.mapTo(mutableSetOf()) { it.id } == MISSION_IDS)
        require(profiles.size == 3 && profiles.mapTo(mutableSetOf()) { it.id } == PROFILE_IDS)
        require(missions.all { it.riskBudgetPct in 0.0..100.0 })
        return Catalog(missions, profiles, json.number("capital"), json.number("feeBps")).also {
            // Capital and fee are fixed, and any other value rejects the catalog.
            require(it.capital == 10_000.0 && it.feeBps == 10.0)
        }
    }

    fun preview(raw: String): Preview {
        val json = envelope(raw)
        val stage = json.integer("stage")
        val visible = json.integer("visibleBars")
        val cashPct = json.integer("cashPct")
        // Bars are revealed 60 at a time, so stage 0 shows 60, stage 3 shows 240 (all bars), and
        // only stage 3 may be marked complete.
        require(stage in 0..3 && visible == (stage + 1) * 60 && json.integer("totalBars") == 240 && json.flag("synthetic") && json.flag("complete") == (stage == 3))
        require(cashPct in 0..100 && cashPct % 20 == 0)
        val chartNode = json.getJSONObject("chart")
        val profiles = json.getJSONArray("profiles").objects().map {
            Sleeve(it.text("id"), it.text("name"), it.number("weightPct"), it.number("contributionUnits"))
        }
        // There must be two distinct known profiles, each holding half of the non-cash weight:
        // cashPct 40 gives 30.0 each.
        require(profiles.size == 2 && profiles.mapTo(mutableSetOf()) { it.id }.size == 2 && profiles.all { it.id in PROFILE_IDS && it.weightPct == (100 - cashPct) / 2.0 })
        val contributionsNode = chartNode.getJSONObject("contributions")
        // Contribution series must exist for exactly the two selected profiles, with no extras.
        require(contributionsNode.keys().asSequence().toSet() == profiles.mapTo(mutableSetOf()) { it.id })
        val chart = Chart(
            close = chartNode.series("close", visible),
            equity = chartNode.series("equity", visible),
            benchmark = chartNode.series("benchmark", visible),
            cashUnits = chartNode.series("cashUnits", visible),
            exposurePct = chartNode.series("exposurePct", visible),
            contributions = profiles.associate { it.id to contributionsNode.series(it.id, visible) }
        )
        // Every visible bar must reconcile cash, exposure and per-profile contributions with equity.
        repeat(visible) { index ->
            val equity = chart.equity[index]
            require(equity > 0.0 && chart.close[index] > 0.0 && chart.benchmark[index] > 0.0)
            require(chart.exposurePct[index] in -1e-6..100.000001)
            // Cash never drops below its starting share of 10,000: cashPct 40 needs at least 4,000
            // units.
            require(chart.cashUnits[index] >= 10_000.0 * cashPct / 100.0 - 1e-6)
            // Cash plus the invested part must equal equity: 4,000 cash, 60% exposure and equity
            // 10,000 give 4,000 + 6,000.
            require(abs(chart.cashUnits[index] + chart.exposurePct[index] * equity / 100.0 - equity) < 1e-6)
            // Contributions are gains over the starting 10,000, so contributions 150 and -50
            // require equity 10,100.
            require(abs(chart.contributions.values.sumOf { it[index] } + 10_000.0 - equity) < 1e-6)
        }
        // Each profile's last chart contribution must match its reported contributionUnits to
        // within about half a cent.
        require(profiles.all { abs(chart.contributions.getValue(it.id).last() - it.contributionUnits) <= 0.005001 })
        val metric = json.getJSONObject("metrics")
        val metrics = Metrics(
            equity = metric.number("equity"),
            pnlPct = metric.number("pnlPct"),
            drawdownPct = metric.number("drawdownPct"),
            benchmarkPnlPct = metric.number("benchmarkPnlPct"),
            cashPnlPct = metric.number("cashPnlPct"),
            exposurePct = metric.number("exposurePct"),
            closedTrades = metric.integer("closedTrades"),
            riskBudgetPct = metric.number("riskBudgetPct"),
            riskRespected = metric.flag("riskRespected")
        )
        // The cash share earns nothing, so its P&L must be exactly zero.
        require(metrics.cashPnlPct == 0.0 && metrics.closedTrades >= 0 && metrics.exposurePct in 0.0..100.000001 && metrics.riskBudgetPct in 0.0..100.0)
        // The reported equity and exposure must match the last visible chart bar.
        require(abs(metrics.equity - chart.equity.last()) <= 0.005001 && abs(metrics.exposurePct - chart.exposurePct.last()) <= 0.005001)
        val identityNode = json.getJSONObject("identity")
        // Each identity field must be a 64-character hex string.
        val identity = Identity(
            engine = identityNode.hash("engineSourceSha256"),
            adapter = identityNode.hash("adapterSourceSha256"),
            dataset = identityNode.hash("datasetSha256"),
            request = identityNode.hash("requestSha256"),
            receipt = identityNode.hash("receiptSha256")
        )
        // Trades are accepted only as long positions on one of the two selected profiles.
        val trades = json.getJSONArray("trades").objects().map {
            val trade = Trade(
                profile = it.text("profile"),
                entryBar = it.integer("entryBar"),
                exitBar = if (it.isNull("exitBar")) null else it.integer("exitBar"),
                reason = if (it.isNull("reason")) null else it.text("reason")
            )
            require(it.text("side") == "long" && trade.profile in profiles.map { sleeve -> sleeve.id })
            // Bars are counted from 1 within the visible prefix. A null exitBar marks an open
            // trade, and an exit may not come before its entry.
            require(trade.entryBar in 1..visible && (trade.exitBar == null || trade.exitBar in trade.entryBar..visible))
            trade
        }
        // org.json's isNull is also true for a missing key, so this check makes debrief an
        // explicit key, even when its value is null.
        require(json.has("debrief"))
        val debrief = if (json.isNull("debrief")) null else json.getJSONObject("debrief").let {
            Debrief(it.text("regimeTitle"), it.getJSONArray("observations").strings(), it.text("riskText"), it.text("learning"))
        }
        require((debrief != null) == (stage == 3)) { "Debrief disclosed before the final stage, or missing at completion" }
        // The raw text is kept so that encodeSession can store the response exactly as received.
        return Preview(json.text("missionId"), stage, stage == 3, json.number("capital"), json.number("feeBps"), cashPct, visible, 240, profiles, chart, metrics, identity, trades, debrief, raw).also {
            require(it.missionId in MISSION_IDS && it.capital == 10_000.0 && it.feeBps == 10.0)
        }
    }

    fun comparison(raw: String, expected: Preview): Comparison {
        val json = envelope(raw)
        // The nested objects go through preview, so each must carry its own schema tag and ok
        // status.
        val original = preview(json.getJSONObject("original").toString())
        val alternative = preview(json.getJSONObject("alternative").toString())
        val change = json.getJSONObject("change")
        val originalCash = change.integer("from")
        val alternativeCash = change.integer("to")
        // The comparison must start from the complete preview the caller already holds, and both
        // sides must be complete.
        require(expected.complete && original.complete && alternative.complete && original.sameEvidence(expected))
        require(change.text("field") == "cashPct" && originalCash == original.cashPct && alternativeCash == alternative.cashPct)
        require(alternativeCash in 0..100 && alternativeCash % 20 == 0 && alternativeCash != originalCash)
        require(original.missionId == alternative.missionId && original.identity.sameSource(alternative.identity))
        // Prices and benchmark must be identical on both sides, so the cash allocation is the only
        // input that differs.
        require(original.profiles.map { it.id } == alternative.profiles.map { it.id } && original.chart.close == alternative.chart.close && original.chart.benchmark == alternative.chart.benchmark)
        val delta = json.getJSONObject("delta")
        // Each delta is alternative minus original: P&L 5.2 against 3.0 needs a delta of 2.2,
        // within half a cent.
        require(abs(delta.number("pnlPct") - (alternative.metrics.pnlPct - original.metrics.pnlPct)) <= 0.005001)
        require(abs(delta.number("drawdownPct") - (alternative.metrics.drawdownPct - original.metrics.drawdownPct)) <= 0.005001)
        return Comparison(original, alternative, originalCash, alternativeCash, delta.number("pnlPct"), delta.number("drawdownPct"), json.text("note"), raw)
    }

    fun encodeSession(session: Session): String {
        session.validate()
        // The request is rebuilt from the allocation and the result's stage. revealedStages is 0
        // through that stage, and the id lists are sorted so the output is stable.
        return JSONObject()
            .put("schema", "lorlenex.time_machine.session.v1")
            .put("missionId", session.allocation.missionId ?: JSONObject.NULL)
            .put("profiles", JSONArray(session.allocation.profiles))
            .put("cashPct", session.allocation.cashPct)
            .put("exploredMissionIds", JSONArray(session.exploredMissionIds.sorted()))
            .put("completedMissionIds", JSONArray(session.completedMissionIds.sorted()))
            .put("request", session.result?.let { JSONObject(request("preview", session.allocation, it.stage)) } ?: JSONObject.NULL)
            .put("revealedStages", JSONArray(session.result?.let { (0..it.stage).toList() }.orEmpty()))
            .put("result", session.result?.let { JSONObject(it.raw) } ?: JSONObject.NULL)
            .put("comparison", session.comparison?.let { JSONObject(it.raw) } ?: JSONObject.NULL)
            .toString()
    }

    fun decodeSession(raw: String): Session {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
        val json = JSONObject(raw)
        require(json.text("schema") == "lorlenex.time_machine.session.v1")
        // The allocation is built without being checked here; Session::validate runs on the
        // assembled session at the end.
        val allocation = Allocation(json.nullableText("missionId"), json.getJSONArray("profiles").strings(), json.integer("cashPct"))
        val result = if (json.isNull("result")) null else preview(json.getJSONObject("result").toString())
        require(json.has("request"))
        // A stored request must be present exactly when a result is, and it must match the
        // allocation and the result's stage.
        if (result == null) require(json.isNull("request")) else {
            val request = json.getJSONObject("request")
            require(request.text("action") == "preview" && request.text("missionId") == allocation.missionId)
            require(request.integer("cashPct") == allocation.cashPct && request.integer("stage") == result.stage)
            require(request.getJSONArray("profiles").strings() == allocation.profiles)
        }
        // A comparison without a result fails at requireNotNull.
        val comparison = if (json.isNull("comparison")) null else comparison(json.getJSONObject("comparison").toString(), requireNotNull(result))
        val revealed = json.getJSONArray("revealedStages")
        // revealedStages must be 0 up to the result's stage, or empty when there is no result.
        // Values are compared numerically, so 1.0 counts as 1.
        require(revealed.length() == (result?.stage?.plus(1) ?: 0) && (0 until revealed.length()).all {
            val value = revealed.get(it)
            value is Number && value.toDouble() == it.toDouble()
        })
        val explored = json.getJSONArray("exploredMissionIds").strings()
        require(explored.size == explored.toSet().size)
        // Older JSON without completedMissionIds falls back to the mission of a complete result,
        // or to an empty list.
        val completed = if (json.has("completedMissionIds")) json.getJSONArray("completedMissionIds").strings() else result?.takeIf { it.complete }?.missionId.orEmpty().let { listOf(it).filter(String::isNotEmpty) }
        require(completed.size == completed.toSet().size)
        return Session(allocation, result, comparison, explored.toSet(), completed.toSet()).also(Session::validate)
    }

    /**
     * Keeps the allocation and the mission lists from stored JSON but discards the result,
     * comparison and request.
     */
    fun selectionAfterUpdate(raw: String): Session {
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
        val json = JSONObject(raw)
        // Without the key, a complete result's mission is kept as completed before it is cleared.
        if (!json.has("completedMissionIds")) json.put("completedMissionIds", JSONArray(listOfNotNull(json.optJSONObject("result")?.takeIf { it.optBoolean("complete") }?.optString("missionId"))))
        // All result fields are cleared together, so decodeSession's checks pass with an empty
        // revealedStages.
        json.put("result", JSONObject.NULL)
            .put("comparison", JSONObject.NULL)
            .put("request", JSONObject.NULL)
            .put("revealedStages", JSONArray())
        return decodeSession(json.toString())
    }

    /**
     * Values are never coerced: a number under a text key fails. Text must be non-blank and at
     * most 8,192 characters.
     */
    private fun JSONObject.text(key: String) = (get(key) as? String ?: error("Expected text: $key"))
        .also { require(it.isNotBlank() && it.length <= 8_192) }

    private fun JSONObject.nullableText(key: String): String? = if (isNull(key)) null else text(key)
    private fun JSONObject.number(key: String) = (get(key) as? Number ?: error("Expected number: $key")).toDouble().also { require(it.isFinite()) }
    /**
     * Fractional values are rejected, so 3.0 becomes 3 and 3.5 fails; values beyond Int range also
     * fail, because toInt saturates.
     */
    private fun JSONObject.integer(key: String) = number(key).also { require(it == it.toInt().toDouble()) }.toInt()
    private fun JSONObject.flag(key: String) = get(key) as? Boolean ?: error("Expected boolean: $key")
    private fun JSONObject.hash(key: String) = text(key).also { require(Regex("[a-fA-F0-9]{64}").matches(it)) }

    /**
     * The array must hold exactly the visible bar count, and every value must be a finite number.
     */
    private fun JSONObject.series(key: String, size: Int): List<Double> {
        val values = getJSONArray(key)
        require(values.length() == size) { "Only the visible native prefix is accepted" }
        return List(size) { (values.get(it) as? Number ?: error("Invalid chart value")).toDouble().also { value -> require(value.isFinite()) } }
    }

    /**
     * Arrays longer than 10,000 entries are rejected before any element is read.
     */
    private fun JSONArray.objects(): List<JSONObject> {
        require(length() <= 10_000)
        return List(length()) { getJSONObject(it) }
    }

    /**
     * Text arrays are capped at 100 entries, and each entry must be a string of at most 8,192
     * characters; blank strings are allowed here.
     */
    private fun JSONArray.strings(): List<String> {
        require(length() <= 100)
        return List(length()) { (get(it) as? String ?: error("Invalid text array")).also { value -> require(value.length <= 8_192) } }
    }
}
