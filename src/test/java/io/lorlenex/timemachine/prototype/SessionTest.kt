/*
 * Tests what survives a restart of AppDriver on the same files directory, and how each problem
 * code reaches the screen. restart closes the running driver, lets a test edit the stored files,
 * then opens a fresh driver, so restored state can only come from disk. The engine failure tests
 * skip the driver: problemAfterStart builds the view model directly on a backend lambda that
 * alters the request or the response, or throws.
 */
package io.lorlenex.timemachine.prototype

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 12 and 13: the session kept across starts, and every problem shown and dismissed. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private val sessionFile = File(files, SESSION_FILE)
    /**
     * Reassigned by restart, so the close after each test always reaches the latest driver.
     */
    private var app = AppDriver()

    @After
    fun close() = app.close()

    /** Starts the app again on the same files, after [edit] has had its way with them. */
    private fun restart(edit: () -> Unit = {}) {
        app.close()
        edit()
        app = AppDriver()
    }

    @Test
    fun restoresSelectionResultAndComparisonWithoutRecomputing() {
        app.start(mission = "episode_03", cashPct = 60)
        app.revealAll()
        app.click("tm_compare")
        val before = app.state.session
        // Kept so the test can show that restoring reuses the saved response rather than writing a
        // new one.
        val lastResponse = File(files, RESPONSE_FILE).readText()
        restart()
        val after = app.state.session
        assertTrue(app.state.restored && app.state.problem == null)
        assertEquals(before.allocation, after.allocation)
        assertTrue(requireNotNull(after.result).sameEvidence(requireNotNull(before.result)))
        assertTrue(requireNotNull(after.comparison).alternative.sameEvidence(requireNotNull(before.comparison).alternative))
        assertEquals(lastResponse, File(files, RESPONSE_FILE).readText())
        assertTrue(app.texts().containsAll(listOf("Session précédente restaurée", "Bilan", cashTradeoff(after.comparison!!).title)))
    }

    @Test
    fun unreadableSessionGivesSessionInvalidUntilDismissed() {
        // Truncated JSON makes the session unreadable; the session falls back to its defaults and
        // the problem stays on screen until it is dismissed.
        restart { sessionFile.writeText("{\"schema\":") }
        assertEquals("SESSION_INVALID", app.text("tm_problem_code"))
        assertTrue(requireNotNull(app.state.problem).message in app.texts())
        assertEquals(Session(), app.state.session)
        app.click("tm_dismiss")
        assertNull(app.state.problem)
        assertNull(app.node("tm_problem_code"))
    }

    @Test
    fun anotherEngineGivesAppUpdatedAndKeepsTheSelection() {
        app.start(mission = "episode_02")
        app.click("tm_reveal_1")
        val engine = requireNotNull(app.state.session.result).identity.engine
        // Replacing the stored engine identity marks the saved result as coming from another
        // engine, yet the allocation, the explored missions and the allocation screen are kept.
        restart { sessionFile.writeText(sessionFile.readText().replace(engine, "0".repeat(64))) }
        assertEquals("APP_UPDATED", requireNotNull(app.state.problem).code)
        assertEquals(Allocation("episode_02", listOf("trend", "reversion"), 20), app.state.session.allocation)
        assertEquals(setOf("episode_02"), app.state.session.exploredMissionIds)
        assertEquals("allocation", app.state.screen)
    }

    @Test
    fun failedSaveGivesStorageErrorAndKeepsTheLastChapter() {
        app.start()
        // A folder where the session file's new copy goes makes the save fail.
        File(files, "$SESSION_FILE.new").mkdirs()
        app.click("tm_reveal_1")
        assertEquals("STORAGE_ERROR", app.text("tm_problem_code"))
        // After the failed save the result stays at stage 0, so the screen still shows chapter 1
        // of 4.
        assertEquals(0, requireNotNull(app.state.session.result).stage)
        assertEquals("Chapitre 1 sur 4", app.texts().first { it.startsWith("Chapitre") })
    }

    /** A view model on the real session store whose engine calls go through [backend], after a started mission. */
    private fun problemAfterStart(backend: TimeMachineBackend): Problem? {
        // The real session store on filesDir means saves still happen during these engine failure
        // cases.
        val model = TimeMachineViewModel(backend, SessionStore(files))
        model.settled()
        model.settled { selectMission("episode_01") }
        listOf("trend", "prudent").forEach { model.settled { toggleProfile(it) } }
        model.settled { startMission() }
        return model.state.value.problem
    }

    @Test
    fun engineErrorEnvelopeShowsItsErrorCode() {
        // Rewriting the mission id to one the engine does not know returns its error envelope's
        // code.
        val problem = problemAfterStart { NativeBridge.evaluate(it.replace("episode_01", "episode_09")) }
        assertEquals("UNKNOWN_MISSION", problem?.code)
    }

    @Test
    fun responseBreakingTheContractGivesInvalidResponse() {
        // Flipping the synthetic flag breaks the contract even though the JSON still parses.
        val problem = problemAfterStart { NativeBridge.evaluate(it).replace("\"synthetic\":true", "\"synthetic\":false") }
        assertEquals("INVALID_RESPONSE", problem?.code)
    }

    @Test
    fun missingLibraryGivesNativeUnavailable() {
        // A link error thrown by the backend is expected to map to NATIVE_UNAVAILABLE.
        val problem = problemAfterStart { throw UnsatisfiedLinkError("no timemachine in java.library.path") }
        assertEquals("NATIVE_UNAVAILABLE", problem?.code)
    }
}
