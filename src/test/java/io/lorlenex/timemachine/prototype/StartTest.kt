/*
 * Opens the app once and checks that the catalog holds exactly the expected mission ids, with each
 * card showing its label, brief, risk budget and never-explored note. It then saves a screenshot
 * named time-machine and closes the driver.
 */
package io.lorlenex.timemachine.prototype

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1, and the README's start command: prints the missions screen and writes target/time-machine.png. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnTheEngineCatalogsThreeMissions() {
        val app = AppDriver()
        assertNull(app.state.problem)
        val missions = requireNotNull(app.state.catalog).missions
        assertEquals(MISSION_IDS, missions.map { it.id }.toSet())
        missions.forEach { assertTrue(app.texts().containsAll(listOf(it.label, it.brief, "Budget de baisse : ${it.riskBudgetPct.fr()} %", "Jamais exploré"))) }
        app.show("time-machine")
        app.close()
    }
}
