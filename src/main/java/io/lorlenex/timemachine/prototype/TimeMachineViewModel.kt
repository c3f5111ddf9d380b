/*
 * Runs a staged mission flow: each user action is checked against the current state and then
 * handed to work, which runs one operation at a time on a background dispatcher. An operation
 * returns a Mutation; the first steps audit its raw backend text and, when asked, save the session
 * through SessionPersistence, and only then is the Mutation merged into the exposed state. A
 * generation counter, bumped by each new request and by cancel, makes a finished job drop its
 * result when it is no longer the latest. While a job runs, further requests are ignored.
 */
package io.lorlenex.timemachine.prototype

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class TimeMachineViewModel(
    private val backend: TimeMachineBackend,
    private val persistence: SessionPersistence
) : ViewModel() {
    // Bumped for every request and on cancel; results from older requests are dropped.
    private var generation = 0L
    /**
     * The single in-flight job. While it is non-null, work refuses new requests; the job's finally
     * block clears it.
     */
    private var worker: Job? = null
    private val mutableState = MutableStateFlow(TimeMachineState())

    val state = mutableState.asStateFlow()

    init {
        // Runs once at construction. Because load returns early once a catalog exists, calling it
        // again only retries after a failed first load.
        load()
    }

    fun load() {
        if (state.value.catalog != null) return
        // Not cancellable, so cancel does nothing while the session is opening.
        work("Ouverture de la session", cancellable = false) {
            var sessionProblem: Problem? = null
            val restored: Session? = try {
                persistence.load()
            } catch (updated: UpdatedInstallation) {
                sessionProblem = Problem(
                    "APP_UPDATED",
                    "L'application a changé. Les anciens calculs ont été écartés ; " +
                        "votre sélection et les épisodes explorés sont conservés. " +
                        "Aucun calcul n'a été relancé."
                )
                updated.selection
            } catch (e: Exception) {
                sessionProblem = Problem(
                    "SESSION_INVALID",
                    "La dernière session est illisible ou incohérente. " +
                        "Aucun ancien résultat n'a été chargé. Choisissez un épisode pour recommencer."
                )
                null
            }
            // If this call throws, the exception reaches work's handlers and nothing from this
            // load is applied.
            val raw = backend.evaluate(TimeMachineJson.request("catalog"))
            Mutation(
                catalog = TimeMachineJson.catalog(raw),
                session = restored ?: Session(),
                raw = raw.takeIf { restored?.result == null },
                restored = restored != null,
                problem = sessionProblem
            )
        }
    }

    fun selectMission(id: String) {
        val current = state.value
        // With no catalog, the safe call yields null, and null != true makes this return, so no
        // mission can be picked before the catalog loads.
        if (current.session.result != null || current.catalog?.missions?.any { it.id == id } != true) return
        changeSelection(Allocation(missionId = id))
    }

    fun toggleProfile(id: String) {
        val current = state.value.session
        if (current.result != null || current.allocation.missionId == null || id !in PROFILE_IDS) return
        // Removes an already selected profile, adds one while fewer than two are selected, and
        // otherwise returns from toggleProfile itself, so a third profile is ignored.
        val profiles = current.allocation.profiles.let { selected ->
            if (id in selected) selected - id
            else if (selected.size < 2) selected + id
            else return
        }
        changeSelection(current.allocation.copy(profiles = profiles))
    }

    fun setCash(value: Int) {
        val current = state.value.session
        // Accepts only 0, 20, 40, 60, 80 or 100, only when it differs from the current value, and
        // only after a mission is chosen.
        if (
            current.result != null ||
            current.allocation.missionId == null ||
            value !in 0..100 ||
            value % 20 != 0 ||
            value == current.allocation.cashPct
        ) return
        changeSelection(current.allocation.copy(cashPct = value))
    }

    /**
     * Every selection change clears result and comparison and is saved. An exception thrown by
     * validate ends up in work's generic handler and leaves the state unchanged.
     */
    private fun changeSelection(allocation: Allocation) = work("Enregistrement de la sélection", cancellable = false) {
        allocation.validate()
        Mutation(
            session = state.value.session.copy(
                allocation = allocation,
                result = null,
                comparison = null
            ),
            persist = true
        )
    }

    fun backToMissions() {
        // Ignored while a result is shown; restart is the way to leave that screen.
        if (state.value.session.result == null) changeSelection(Allocation())
    }

    /**
     * Unlike changeSelection, this has no guards, and the explored and completed mission lists
     * survive because copy keeps them.
     */
    fun restart() = work("Nouvelle session", cancellable = false) {
        Mutation(
            session = state.value.session.copy(
                allocation = Allocation(),
                result = null,
                comparison = null
            ),
            persist = true
        )
    }

    fun newAttempt(missionId: String, reuseAllocation: Boolean = false) {
        if (missionId !in MISSION_IDS || state.value.catalog == null) return
        val current = state.value.session
        // The old allocation is kept only for the same mission; a different mission always starts
        // from a fresh Allocation.
        val allocation = if (reuseAllocation && current.allocation.missionId == missionId) {
            current.allocation
        } else {
            Allocation(missionId = missionId)
        }
        changeSelection(allocation)
    }

    fun startMission() {
        val session = state.value.session
        if (session.result == null && session.allocation.ready && state.value.catalog != null) preview(session, 0)
    }

    fun reveal() {
        val session = state.value.session
        val current = session.result ?: return
        // Requests the next stage, for example stage 2 after stage 1, and does nothing once the
        // result is complete.
        if (!current.complete) preview(session, current.stage + 1)
    }

    /**
     * The mutation is built from the session captured at call time, not from whatever the state
     * holds when the job finishes.
     */
    private fun preview(session: Session, stage: Int) = work("Calcul du chapitre ${stage + 1}", cancellable = true) {
        val raw = backend.evaluate(TimeMachineJson.request("preview", session.allocation, stage))
        nativeMutation(raw) {
            val result = TimeMachineJson.preview(raw)
            // Each check throws on a mismatch. nativeMutation passes such errors on, and work
            // reports them as INVALID_RESPONSE.
            require(result.stage == stage)
            result.matches(session.allocation)
            session.result?.let { result.follows(it) }
            Mutation(
                session = session.copy(
                    result = result,
                    comparison = null,
                    exploredMissionIds =
                        if (stage > 0) session.exploredMissionIds + result.missionId
                        else session.exploredMissionIds,
                    completedMissionIds =
                        if (result.complete) session.completedMissionIds + result.missionId
                        else session.completedMissionIds
                ),
                raw = raw,
                persist = true
            )
        }
    }

    fun compare(cashPct: Int? = null) {
        val session = state.value.session
        val original = session.result ?: return
        // The default target is one step of 20 up, except that 100 goes down to 80. For example,
        // 40 gives 60 and 100 gives 80.
        val target = cashPct ?: if (original.cashPct == 100) 80 else original.cashPct + 20
        if (
            !original.complete ||
            target !in 0..100 ||
            target % 20 != 0 ||
            target == original.cashPct ||
            session.comparison?.to == target
        ) return
        work("Comparaison d'une autre réserve", cancellable = true) {
            val raw =
                backend.evaluate(TimeMachineJson.request("compare", session.allocation, 3, target))
            nativeMutation(raw) {
                val comparison = TimeMachineJson.comparison(raw, original)
                require(comparison.to == target)
                Mutation(session.copy(comparison = comparison), raw = raw, persist = true)
            }
        }
    }

    /**
     * A NativeFailure raised while parsing becomes a problem-only Mutation that keeps raw, so the
     * rejected response is still audited while the session stays unchanged and unsaved.
     */
    private fun nativeMutation(raw: String, parse: () -> Mutation): Mutation = try {
        parse()
    } catch (failure: NativeFailure) {
        Mutation(
            raw = raw,
            problem = Problem(
                failure.code,
                "Le moteur natif a refusé la requête. Le dernier chapitre est inchangé."
            )
        )
    }

    private fun work(
        label: String,
        cancellable: Boolean,
        operation: () -> Mutation
    ) {
        // A request made while another job runs is dropped silently, not queued.
        if (worker != null) return
        generation += 1
        val myGeneration = generation
        // Shows busy at once and clears any earlier problem and the cancelled flag.
        mutableState.value = state.value.copy(
            busy = true,
            canCancel = cancellable,
            status = label,
            cancelled = false,
            problem = null
        )
        // Starting lazily and calling start only after the assignment ensures worker is set before
        // the body, and its finally, can run.
        worker = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // The checks before and after the operation discard the result if the job was
                // cancelled meanwhile.
                val mutation = withContext(Dispatchers.Default) {
                    ensureActive()
                    operation().also { ensureActive() }
                }
                ensureActive()
                // A cancel or newer request bumps generation, so a stale result is neither saved
                // nor applied.
                if (myGeneration == generation) {
                    mutableState.value =
                        state.value.copy(canCancel = false, status = "Enregistrement de la session")
                    // Once saving begins, the audit and the save run to the end even if the job is
                    // cancelled.
                    withContext(NonCancellable + Dispatchers.Default) {
                        mutation.raw?.let(persistence::audit)
                        if (mutation.persist) {
                            // Every Mutation built with persist = true also carries a session.
                            persistence.save(requireNotNull(mutation.session))
                        }
                    }
                }
                // Checked again after the save before the state is merged.
                if (myGeneration == generation) {
                    mutableState.value = state.value.copy(
                        catalog = mutation.catalog ?: state.value.catalog,
                        session = mutation.session ?: state.value.session,
                        problem = mutation.problem,
                        restored = mutation.restored
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so the job ends as cancelled instead of being reported by the generic
                // Exception handler.
                throw cancelled
            } catch (e: LinkageError) {
                if (myGeneration == generation) mutableState.value = state.value.copy(
                    problem = Problem(
                        "NATIVE_UNAVAILABLE",
                        "La bibliothèque native est absente ou incompatible " +
                            "avec cet appareil."
                    )
                )
            } catch (failure: NativeFailure) {
                if (myGeneration == generation) mutableState.value = state.value.copy(
                    problem = Problem(
                        failure.code,
                        "Le moteur natif a refusé la requête. Le dernier chapitre est inchangé."
                    )
                )
            } catch (e: IOException) {
                // Covers I/O failures from the operation, the audit or the save.
                if (myGeneration == generation) mutableState.value = state.value.copy(
                    problem = Problem(
                        "STORAGE_ERROR",
                        "La session n'a pas pu être enregistrée. " +
                            "L'allocation et le dernier chapitre sont inchangés."
                    )
                )
            } catch (e: Exception) {
                if (myGeneration == generation) mutableState.value = state.value.copy(
                    problem = Problem(
                        "INVALID_RESPONSE",
                        "La réponse ne respecte pas le contrat du prototype. " +
                            "Le dernier chapitre est inchangé."
                    )
                )
            } finally {
                // Runs on every outcome, cancellation included. status keeps its last label.
                worker = null
                mutableState.value = state.value.copy(busy = false, canCancel = false)
            }
        }
        worker?.start()
    }

    fun cancel() {
        // Only jobs started as cancellable can be cancelled; the generation bump makes their
        // result stale even if it still arrives.
        if (state.value.canCancel && worker != null) {
            generation += 1
            mutableState.value = state.value.copy(
                canCancel = false,
                status = "Fin du calcul natif annulé",
                cancelled = true
            )
            // Cancellation is cooperative: a running backend call only notices at the next
            // ensureActive. busy stays true, and new requests stay blocked, until the finally
            // block runs.
            worker?.cancel()
        }
    }

    fun dismissProblem() {
        // Clears both the problem and the cancelled notice.
        mutableState.value = state.value.copy(problem = null, cancelled = false)
    }

    companion object {
        fun factory(context: Context): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Any other requested class fails here with IllegalArgumentException.
                    require(modelClass == TimeMachineViewModel::class.java)
                    val application = context.applicationContext
                    val installedAt =
                        application.packageManager.getPackageInfo(application.packageName, 0).lastUpdateTime
                    return TimeMachineViewModel(
                        backend = TimeMachineBackend { NativeBridge.evaluate(it) },
                        persistence = SessionStore(
                            application.filesDir,
                            installedAt
                        ) {
                            // The asset is opened only when the store invokes this lambda, and use
                            // closes the reader after it is read as UTF-8 text.
                            application.assets.open("golden-pc.json")
                                .bufferedReader(Charsets.UTF_8)
                                .use { packagedEvidenceSources(it.readText()) }
                        }
                    ) as T
                }
            }
    }

    /**
     * Result of one operation: null session or catalog keeps the current value, raw is audited
     * when present, and persist asks for the session to be saved.
     */
    private data class Mutation(
        val session: Session? = null,
        val catalog: Catalog? = null,
        val raw: String? = null,
        val persist: Boolean = false,
        val restored: Boolean = false,
        val problem: Problem? = null
    )
}
