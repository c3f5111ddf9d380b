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

    private fun nodes(): List<SemanticsNode> {
        val root = composeRoot.semanticsOwner.unmergedRootSemanticsNode
        return generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun text(tag: String): String = requireNotNull(node(tag)) { "No $tag on ${texts()}" }.config[SemanticsProperties.Text].joinToString { it.text }

    fun enabled(tag: String): Boolean = requireNotNull(node(tag)) { "No $tag on ${texts()}" }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Clicks the control tagged [tag], then waits until the view model is idle again. */
    fun click(tag: String) {
        requireNotNull(requireNotNull(node(tag)) { "No $tag on ${texts()}" }.config[SemanticsActions.OnClick].action).invoke()
        settle()
    }

    fun slide(tag: String, value: Int) {
        requireNotNull(requireNotNull(node(tag)).config[SemanticsActions.SetProgress].action).invoke(value.toFloat())
        settle()
    }

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            composeRoot.measureAndLayoutForTest()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out on ${texts()}" }
            Thread.sleep(5)
        }
    }

    /** Waits until the view model is idle and the screen shows its state. */
    fun settle() {
        waitUntil { !state.busy }
        var shown = texts()
        waitUntil { texts().let { now -> (now == shown).also { shown = now } } }
    }

    /** Ends this start: a later AppDriver is the app started again on the same files. */
    fun close() {
        controller.pause().stop().destroy()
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
