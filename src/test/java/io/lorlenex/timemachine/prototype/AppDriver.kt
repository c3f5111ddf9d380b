package io.lorlenex.timemachine.prototype

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric and drives it through the Compose semantics tree. */
@OptIn(ExperimentalComposeUiApi::class)
internal class AppDriver {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val model: TimeMachineViewModel
        get() = ViewModelProvider(activity, TimeMachineViewModel.factory(activity))[TimeMachineViewModel::class.java]
    val state: TimeMachineState get() = model.state.value

    init {
        settle()
    }

    private val composeRoot: ViewRootForTest
        get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest

    private fun nodes(root: SemanticsNode = composeRoot.semanticsOwner.unmergedRootSemanticsNode): List<SemanticsNode> =
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()

    private fun texts(nodes: List<SemanticsNode>): List<String> = nodes.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun texts(): List<String> = texts(nodes())

    fun node(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** The text of the node tagged [tag], with its children's. */
    fun text(tag: String): String = texts(nodes(requireNotNull(node(tag)) { "No $tag on ${texts()}" })).joinToString(" ")

    fun enabled(tag: String): Boolean = requireNotNull(node(tag)) { "No $tag on ${texts()}" }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Clicks the control tagged [tag], then waits until the view model is idle again, unless told not to. */
    fun click(tag: String, settle: Boolean = true) {
        waitUntil({ composeRoot.measureAndLayoutForTest() }) { node(tag) != null }
        requireNotNull(requireNotNull(node(tag)).config[SemanticsActions.OnClick].action).invoke()
        if (settle) settle()
    }

    fun slide(tag: String, value: Int) {
        requireNotNull(requireNotNull(node(tag)).config[SemanticsActions.SetProgress].action).invoke(value.toFloat())
        settle()
    }

    /** Waits until the view model is idle and the screen shows its state. */
    fun settle() {
        model.settled()
        var shown = texts()
        waitUntil({ composeRoot.measureAndLayoutForTest() }) { texts().let { now -> (now == shown).also { shown = now } } }
    }

    /** From the missions screen: picks a mission, two profiles and a reserve, then locks and starts. */
    fun start(mission: String = "episode_01", profiles: List<String> = listOf("trend", "reversion"), cashPct: Int = 20) {
        click("tm_mission_$mission")
        profiles.forEach { click("tm_profile_$it") }
        if (cashPct != state.session.allocation.cashPct) click("tm_cash_$cashPct")
        click("tm_lock_start")
    }

    fun revealAll() = (1..3).forEach { click("tm_reveal_$it") }

    /** Ends this start: a later AppDriver is the app started again on the same files. */
    fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /** Prints the texts on screen and writes target/<name>.png. */
    fun show(name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(texts().joinToString("\n"))
        println("Screenshot: ${file.absolutePath}")
    }
}

/** Runs the main looper until [condition] holds; the view model works on Dispatchers.Default. */
internal fun waitUntil(each: () -> Unit = {}, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        each()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(5)
    }
}

/** Runs [action] on the view model, then waits until the view model is idle again. */
internal fun TimeMachineViewModel.settled(action: TimeMachineViewModel.() -> Unit = {}) {
    action()
    waitUntil { !state.value.busy }
}
