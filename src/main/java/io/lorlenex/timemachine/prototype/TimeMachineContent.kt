/*
 * Renders the Time Machine screens in Compose from one TimeMachineState snapshot and hands every
 * gesture to TimeMachineViewModel instead of changing state itself. TimeMachineContent draws the
 * problem banner and the status lines first. It then stops until a catalog is loaded, and
 * otherwise picks one of four screens by the screen string. Missions and Allocation build the
 * choice of episode and team. Replay and Debrief both read the session's Preview result and pass
 * it to reading helpers such as eventNavigation, outcomeReading and contributionBar, then format
 * the figures with fr(). Mission cards, profile rows, cash chips and debrief actions are all
 * disabled while state.busy.
 */
package io.lorlenex.timemachine.prototype

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Maps profile ids to their icons. Allocation looks them up with getValue, so a catalog profile
 * whose id is not one of these three keys throws NoSuchElementException when its row is drawn.
 */
private val profileDrawables = mapOf("trend" to R.drawable.ic_impulsion, "reversion" to R.drawable.ic_retour, "prudent" to R.drawable.ic_sentinelle)

/**
 * Two decimals in the French locale, so the separator is a comma: 3.5 becomes "3,50". The tests
 * build their expected strings with this same function, so a change here moves the screen and the
 * assertions together.
 */
internal fun Double.fr(): String = String.format(Locale.FRANCE, "%.2f", this)

/**
 * One screen per TimeMachineState.screen, below the current problem and the busy or cancelled
 * label.
 */
@Composable
internal fun TimeMachineContent(model: TimeMachineViewModel, state: TimeMachineState) {
    // Banner and status sit above the screen content in one column inside the safe drawing area,
    // so they stay visible on every screen.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.safeDrawingPadding()) {
            // The banner appears only while state.problem is non-null. The close icon stays
            // enabled even while busy, and the banner goes away only once the model publishes a
            // state without a problem.
            state.problem?.let { problem ->
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(problem.code, Modifier.testTag("tm_problem_code"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge)
                        Text(problem.message, style = MaterialTheme.typography.bodySmall)
                    }
                    ToolIcon("Fermer", Icons.Filled.Close, "tm_dismiss", true) { model.dismissProblem() }
                }
            }
            // The status line shows only during a calculation or after a cancel. The cancel test
            // reads "Fin du calcul natif annulé" from the tm_status tag once the model is idle
            // again.
            if (state.busy || state.cancelled) {
                Text(state.status, Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("tm_status"), color = Steel, style = MaterialTheme.typography.labelMedium)
            }
            if (state.restored) {
                Text("Session précédente restaurée", Modifier.padding(horizontal = 16.dp), color = Steel, style = MaterialTheme.typography.labelSmall)
            }
            // While the catalog is null the column ends here, so no screen is drawn but the banner
            // and status above still are.
            val catalog = state.catalog ?: return@Column
            val result = state.session.result
            // Any screen value other than the three named ones falls to Debrief. Replay and
            // Debrief both need session.result, and requireNotNull throws IllegalArgumentException
            // if it is null on either screen.
            when (state.screen) {
                "missions" -> Missions(model, state, catalog)
                "allocation" -> Allocation(model, state, catalog)
                "replay" -> Replay(model, state, catalog, requireNotNull(result))
                else -> Debrief(model, state, catalog, requireNotNull(result))
            }
        }
    }
}

/**
 * Header item, then one card per mission, keyed by id so Compose keeps each card's identity when
 * the list recomposes.
 */
@Composable
private fun Missions(model: TimeMachineViewModel, state: TimeMachineState, catalog: Catalog) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Image(painterResource(R.drawable.time_machine_archive), null, Modifier.fillMaxWidth().height(96.dp))
            Heading("Choisir un épisode")
        }
        items(catalog.missions, key = { it.id }) { mission ->
            val marks = listOfNotNull(
                "exploré".takeIf { mission.id in state.session.exploredMissionIds },
                "terminé".takeIf { mission.id in state.session.completedMissionIds },
            )
            // Clicking a card only calls selectMission; the screen change to allocation comes back
            // through the model's state.
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = !state.busy) { model.selectMission(mission.id) }
                    .testTag("tm_mission_${mission.id}").padding(12.dp),
            ) {
                Text(mission.label, style = MaterialTheme.typography.titleMedium)
                Text(mission.brief, style = MaterialTheme.typography.bodyMedium)
                Text("Budget de baisse : ${mission.riskBudgetPct.fr()} %", color = Steel, style = MaterialTheme.typography.labelMedium)
                // With both marks the list joins to "exploré · terminé", and its first letter is
                // capitalised to "Exploré · terminé", the text the restart test expects. With no
                // marks the card reads "Jamais exploré".
                Text(if (marks.isEmpty()) "Jamais exploré" else marks.joinToString(" · ").replaceFirstChar { it.uppercase() }, color = Teal, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Lists the catalog profiles under the composer, then the cash reserve chips, above a fixed action
 * bar.
 */
@Composable
private fun Allocation(model: TimeMachineViewModel, state: TimeMachineState, catalog: Catalog) {
    val allocation = state.session.allocation
    // first throws NoSuchElementException when allocation.missionId matches no catalog mission,
    // including when it is null. This screen therefore relies on selectMission having set it.
    val mission = catalog.missions.first { it.id == allocation.missionId }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The composer is the first list item, so it scrolls away with the profiles rather
            // than staying fixed.
            item { Composer(allocation, state, model, mission) }
            items(catalog.profiles, key = { it.id }) { profile ->
                val picked = profile.id in allocation.profiles
                Row(
                    Modifier.fillMaxWidth()
                        .background(if (picked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(enabled = !state.busy) { model.toggleProfile(profile.id) }
                        .testTag("tm_profile_${profile.id}").padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Image(painterResource(profileDrawables.getValue(profile.id)), null, Modifier.size(40.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(profile.name, style = MaterialTheme.typography.titleSmall)
                        Text(profile.summary, style = MaterialTheme.typography.bodySmall)
                        Text("Faiblesse : ${profile.weakness}", color = Copper, style = MaterialTheme.typography.bodySmall)
                    }
                    // The checkbox has no change handler and only mirrors picked. Toggling comes
                    // from the clickable row around it.
                    Checkbox(picked, null)
                }
            }
            item {
                Text("Réserve de cash", Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Gives six chips: 0, 20, 40, 60, 80 and 100. A chip is selected only when it
                    // equals cashPct exactly, so a reserve that is not a multiple of 20 leaves
                    // none selected.
                    for (pct in 0..100 step 20) {
                        FilterChip(pct == allocation.cashPct, { model.setCash(pct) }, { Text("$pct %") }, Modifier.testTag("tm_cash_$pct"), enabled = !state.busy)
                    }
                }
            }
        }
        // TimeMachineActionBarContent returns a composable lambda that is invoked at once. It gets
        // null here, and the current Preview on the replay and debrief screens.
        TimeMachineActionBarContent(state, model, null)()
    }
}

/**
 * Replays the revealed bars with a cursor the player moves by slider or by event arrows. Every
 * reading below is recomputed from (preview, bar) on each recomposition.
 */
@Composable
private fun Replay(model: TimeMachineViewModel, state: TimeMachineState, catalog: Catalog, preview: Preview) {
    // The cursor starts on the last visible bar. Because remember is keyed on preview, it jumps
    // back to the new end whenever a reveal delivers a new Preview. It lives only in this
    // composition, not in the view model.
    var bar by remember(preview) { mutableIntStateOf(preview.visibleBars) }
    val frame = preview.frame(bar)
    val navigation = eventNavigation(preview, bar)
    val exposure = exposureReading(preview, bar)
    val outcome = outcomeReading(preview)
    val metrics = preview.metrics
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(catalog.missions.first { it.id == preview.missionId }.label, color = Teal, style = MaterialTheme.typography.labelLarge)
            // stage is zero-based, so stage 0 reads "Chapitre 1 sur 4".
            Heading("Chapitre ${preview.stage + 1} sur 4")
            PriceChart(preview, bar)
            Text("Prix (gris) · équipe (vert) · acheter-conserver (cuivre), base 100 à la barre 1", color = Steel, style = MaterialTheme.typography.labelSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The arrows are disabled when eventNavigation finds no event in that direction.
                // The `?: bar` keeps the cursor where it is if the value is null anyway.
                ToolIcon("Événement précédent", Icons.AutoMirrored.Filled.KeyboardArrowLeft, "tm_event_prev", navigation.previous != null) { bar = navigation.previous ?: bar }
                // A range of 1..visibleBars with visibleBars − 2 inner steps gives one stop per
                // bar. For 60 visible bars that is 58 steps plus the two ends, 60 positions in
                // all. roundToInt snaps the float to the bar.
                Slider(bar.toFloat(), { bar = it.roundToInt() }, Modifier.weight(1f).testTag("tm_bar"), valueRange = 1f..preview.visibleBars.toFloat(), steps = preview.visibleBars - 2)
                ToolIcon("Événement suivant", Icons.AutoMirrored.Filled.KeyboardArrowRight, "tm_event_next", navigation.next != null) { bar = navigation.next ?: bar }
            }
            Text("Barre $bar sur ${preview.visibleBars}", Modifier.testTag("tm_bar_label"), style = MaterialTheme.typography.titleSmall)
            Text("Prix ${frame.price.fr()} · équipe ${frame.equity.fr()} · acheter-conserver ${frame.benchmark.fr()} · cash ${frame.cashUnits.fr()} · exposition ${frame.exposurePct.fr()} %", style = MaterialTheme.typography.bodySmall)
            // One line per profile in the preview. getValue throws if the frame has no
            // contribution for that profile id.
            preview.profiles.forEach { sleeve ->
                val activity = profileActivity(preview, sleeve.id, bar)
                Text(
                    "${sleeve.name} : contribution ${frame.contributions.getValue(sleeve.id).fr()} · ${activity.entries} entrées, ${activity.closed} sorties, ${activity.open} ouverte(s) · ${activity.flatBars}/${activity.observedBars} barres sans position",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Lists the entries and exits at this exact bar. first throws if an event names a
            // profile that is not in preview.profiles. An exit without a reason reads "motif
            // absent".
            replayEventsAt(preview, bar).forEach { event ->
                val name = preview.profiles.first { it.id == event.profile }.name
                Text(if (event.entry) "$name entre en position" else "$name sort : ${event.reason?.let(::exitReasonLabel) ?: "motif absent"}", color = Copper, style = MaterialTheme.typography.bodySmall)
            }
            // A null meanPct means there is no exposure sample up to this bar. In the episode 2
            // test, bar 30 shows "aucune exposition avant la barre 61".
            Text(
                exposure.meanPct?.let { "Exposition moyenne des barres ${exposure.firstBar} à ${exposure.lastBar} : ${it.fr()} % · ${exposure.flatBars}/${exposure.samples} barres sans position" }
                    ?: "Observation : aucune exposition avant la barre ${exposure.firstBar}",
                style = MaterialTheme.typography.bodySmall,
            )
            HorizontalDivider()
            Text(outcome.title, Modifier.testTag("tm_outcome"), style = MaterialTheme.typography.titleMedium)
            Text(outcome.explanation, style = MaterialTheme.typography.bodySmall)
            Text(
                "Capital ${metrics.equity.fr()} · résultat ${metrics.pnlPct.fr()} % · acheter-conserver ${metrics.benchmarkPnlPct.fr()} % · cash ${metrics.cashPnlPct.fr()} % · baisse maximale ${metrics.drawdownPct.fr()} % (budget ${metrics.riskBudgetPct.fr()} %) · exposition ${metrics.exposurePct.fr()} % · ${metrics.closedTrades} trades clôturés",
                Modifier.testTag("tm_metrics"),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(TRADE_ACCOUNTING, color = Steel, style = MaterialTheme.typography.labelSmall)
        }
        TimeMachineActionBarContent(state, model, preview)()
    }
}

@Composable
private fun PriceChart(preview: Preview, bar: Int) {
    // Rebases each series to 100 on its own first value, so closes of 50 and 55 plot as 100 and
    // 110. This lets price, team and buy-and-hold share one axis.
    val series = listOf(preview.chart.close to Steel, preview.chart.equity to Teal, preview.chart.benchmark to Copper)
        .map { (values, color) -> values.map { it / values.first() * 100.0 } to color }
    // low and high span all three series together. high is kept at least low + 1 so a flat chart
    // does not divide by zero in y.
    val low = series.minOf { (values, _) -> values.min() }
    val high = maxOf(series.maxOf { (values, _) -> values.max() }, low + 1.0)
    Canvas(Modifier.fillMaxWidth().height(160.dp).background(Color.White)) {
        // x spreads indices over totalBars, not over the visible count. A series of 60 points with
        // totalBars 240 therefore ends at width·59/239, about a quarter across.
        fun x(index: Int) = size.width * index / (preview.totalBars - 1)
        // The value high maps to the top edge (0) and low to the bottom edge (height).
        fun y(value: Double) = (size.height * (high - value) / (high - low)).toFloat()
        series.forEach { (values, color) ->
            val path = Path()
            values.forEachIndexed { index, value -> if (index == 0) path.moveTo(x(index), y(value)) else path.lineTo(x(index), y(value)) }
            drawPath(path, color, style = Stroke(2f))
        }
        // The vertical cursor sits at bar − 1 because bars count from 1 and series indices from 0.
        drawLine(Graphite, Offset(x(bar - 1), 0f), Offset(x(bar - 1), size.height))
    }
}

/** A bar from start to end on a 0..1 scale, as contributionBar and the capital readings give. */
@Composable
private fun ScaleBar(start: Float, end: Float, color: Color) {
    // Draws the coloured span from start to end: it fills up to end, then covers up to start again
    // with the track colour. start 0.2 and end 0.7 leave colour between 20 % and 70 % of the
    // width. If start is past end, nothing coloured shows.
    Box(Modifier.fillMaxWidth().height(8.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
        Box(Modifier.fillMaxWidth(end).height(8.dp).background(color))
        Box(Modifier.fillMaxWidth(start).height(8.dp).background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/**
 * Summarises a finished result: outcome, capital, risk budget, contributions, optional debrief
 * text, cash comparison, then the replay and restart actions.
 */
@Composable
private fun Debrief(model: TimeMachineViewModel, state: TimeMachineState, catalog: Catalog, result: Preview) {
    val outcome = outcomeReading(result)
    val capital = finalCapitalReading(result)
    val risk = riskBudgetReading(result.metrics)
    val contributions = finalContributionReading(result)
    val comparison = state.session.comparison
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(catalog.missions.first { it.id == result.missionId }.label, color = Teal, style = MaterialTheme.typography.labelLarge)
            Heading("Bilan")
            Text(outcome.title, Modifier.testTag("tm_outcome"), style = MaterialTheme.typography.titleMedium)
            Text(outcome.explanation, style = MaterialTheme.typography.bodySmall)
            // finalCapitalReading may return null, and then the whole capital section is left out.
            capital?.let {
                Text("Capital final", style = MaterialTheme.typography.titleSmall)
                listOf("Départ" to it.initialUnits, "Équipe" to it.teamUnits, "Acheter-conserver" to it.benchmarkUnits).forEach { (label, units) ->
                    Text("$label : ${units.fr()}", style = MaterialTheme.typography.bodySmall)
                    // Each capital is divided by scaleUnits, so the three bars compare on one
                    // scale. Only the team bar is teal.
                    ScaleBar(0f, (units / it.scaleUnits).toFloat(), if (label == "Équipe") Teal else Steel)
                }
                Text("Écart avec acheter-conserver : ${it.differenceUnits.fr()}", Modifier.testTag("tm_final_capital"), style = MaterialTheme.typography.bodySmall)
            }
            Text("Budget de baisse", style = MaterialTheme.typography.titleSmall)
            Text(
                "Baisse maximale ${risk.drawdownPct.fr()} % pour un budget de ${risk.budgetPct.fr()} % : " +
                    if (risk.respected) "respecté" else "dépassé de ${risk.differencePts.fr()} pts",
                Modifier.testTag("tm_risk"),
                style = MaterialTheme.typography.bodySmall,
            )
            // Drawdown and budget share scalePct, so their two bars can be compared directly. The
            // drawdown bar turns copper when the budget is exceeded.
            ScaleBar(0f, (risk.drawdownPct / risk.scalePct).toFloat(), if (risk.respected) Teal else Copper)
            ScaleBar(0f, (risk.budgetPct / risk.scalePct).toFloat(), Steel)
            contributions?.let {
                Text("Contributions", style = MaterialTheme.typography.titleSmall)
                it.rows.forEach { row ->
                    val contribution = contributionBar(row.units, it.scaleUnits)
                    Text("${row.sleeve.name} (${row.sleeve.weightPct.fr()} %) : ${row.units.fr()}", Modifier.testTag("tm_contribution_${row.sleeve.id}"), style = MaterialTheme.typography.bodySmall)
                    ScaleBar(contribution.start, contribution.end, if (row.units < 0) Copper else Teal)
                    Text(profileCashExplanation(row), color = Steel, style = MaterialTheme.typography.labelSmall)
                }
                Text(
                    "Total ${it.totalUnits.fr()} · variation du capital ${it.portfolioChangeUnits.fr()} · réserve ${it.reserveUnits.fr()} · cash final ${it.finalCashUnits.fr()}",
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(CONTRIBUTION_ACCOUNTING, color = Steel, style = MaterialTheme.typography.labelSmall)
            }
            // The regime text appears only when the result carries a debrief.
            result.debrief?.let {
                HorizontalDivider()
                Text(it.regimeTitle, Modifier.testTag("tm_regime"), style = MaterialTheme.typography.titleMedium)
                it.observations.forEach { observation -> Text("• $observation", style = MaterialTheme.typography.bodySmall) }
                Text(it.riskText, style = MaterialTheme.typography.bodySmall)
                Text(it.learning, style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
            Action("Comparer une autre réserve", Icons.Filled.Search, "tm_compare", !state.busy) { model.compare() }
            // session.comparison exists only after compare. A reading whose favorable is null, and
            // not false, is drawn in teal.
            comparison?.let {
                val tradeoff = cashTradeoff(it)
                Text(tradeoff.title, Modifier.testTag("tm_tradeoff"), style = MaterialTheme.typography.titleSmall)
                Text(tradeoff.explanation, style = MaterialTheme.typography.bodySmall)
                cashDeltaReading(it)?.let { delta ->
                    listOf("Rendement" to delta.performance, "Baisse maximale" to delta.drawdown).forEach { (label, reading) ->
                        Text("$label : ${reading.visiblePoints.fr()} pts · ${reading.meaning}", style = MaterialTheme.typography.bodySmall)
                        val bar = contributionBar(reading.visiblePoints, delta.scalePts)
                        ScaleBar(bar.start, bar.end, if (reading.favorable == false) Copper else Teal)
                    }
                }
                Text(it.note, style = MaterialTheme.typography.bodySmall)
            }
            HorizontalDivider()
            // reuseAllocation keeps the mission, the profiles and the cash reserve. The plain
            // newAttempt below keeps only the mission, as the journey test checks.
            Action("Rejouer avec la même équipe", Icons.Filled.Refresh, "tm_retry", !state.busy) { model.newAttempt(result.missionId, reuseAllocation = true) }
            Action("Rejouer avec une autre équipe", Icons.Filled.Edit, "tm_new_attempt", !state.busy) { model.newAttempt(result.missionId) }
            Action("Nouvelle session", Icons.Filled.Home, "tm_restart", !state.busy) { model.restart() }
        }
        // On this screen the action bar shows only while a cancellable calculation is running.
        if (state.canCancel) TimeMachineActionBarContent(state, model, result)()
    }
}
