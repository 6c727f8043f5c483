package com.sydetia.idvpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helper in place of androidx.compose.ui:ui-test-junit4 (not served by this registry).
 * Looks at every window Robolectric has (WindowManagerGlobal: the activity and e.g. a Compose Dialog,
 * which gets a window of its own), finds the Compose roots in them, reads their merged semantics trees
 * and performs semantics click actions, driving Robolectric's paused main looper so recomposition runs.
 */
class ComposeProbe {

    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(5) { looper.idleFor(Duration.ofMillis(16)) }
        roots().forEach { it.measureAndLayoutForTest() }
        looper.idle()
    }

    /** Compose roots of all attached windows, oldest window first (a dialog comes after its activity). */
    fun roots(): List<ViewRootForTest> =
        WindowManagerGlobal.getInstance().windowViews
            .filter { it.isAttachedToWindow }
            .mapNotNull { find(it) }

    private fun find(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        }
        return null
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun assertTextShown(text: String) {
        idle()
        val all = texts()
        if (text !in all) throw AssertionError("'$text' not shown; texts on screen: $all")
    }

    fun assertTextNotShown(text: String) {
        idle()
        val all = texts()
        if (text in all) throw AssertionError("'$text' still shown; texts on screen: $all")
    }

    fun assertContentDescriptionShown(description: String) {
        idle()
        val all = nodes().flatMap { it.config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty() }
        if (description !in all) throw AssertionError("no node described '$description'; descriptions: $all")
    }

    private fun SemanticsNode.described(): List<String> =
        config.getOrElseNullable(SemanticsProperties.ContentDescription) { null }.orEmpty()

    /** The last node showing [label] (text or content description) that has [action]. */
    private fun <T : Function<Boolean>> act(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<androidx.compose.ui.semantics.AccessibilityAction<T>>): T {
        idle()
        val node = nodes().lastOrNull { n -> n.config.contains(action) && (label in n.texts() || label in n.described()) }
            ?: throw AssertionError("no node '$label' with $action; texts on screen: ${texts()}")
        return node.config[action].action ?: throw AssertionError("node '$label' has no $action")
    }

    fun longClick(label: String) {
        act(label, SemanticsActions.OnLongClick)()
        idle()
    }

    /** Types [text] into the [index]th editable field on screen (dialogs come last). */
    fun type(text: String, index: Int = -1) {
        idle()
        val fields = nodes().filter { it.config.contains(SemanticsActions.SetText) }
        if (fields.isEmpty()) throw AssertionError("no text field; texts on screen: ${texts()}")
        val node = if (index < 0) fields.last() else fields[index]
        node.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
        idle()
    }

    /** Lets the main looper's clock run [ms] while background threads work. */
    fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        while (left > 0) { looper.idleFor(Duration.ofMillis(100)); left -= 100; Thread.sleep(5) }
        idle()
    }

    /** Whether a node shows [label] as its text or content description. */
    fun shown(label: String): Boolean = nodes().any { label in it.texts() || label in it.described() }

    /** Runs the app until [label] shows: up to [ms] of its clock and at least [ms] of real time (replies come on real threads). */
    fun waitFor(label: String, ms: Long = 20000) {
        var left = ms
        val until = System.currentTimeMillis() + ms
        while ((left > 0 || System.currentTimeMillis() < until) && !shown(label)) { runFor(100); left -= 100 }
        if (!shown(label)) throw AssertionError("'$label' not shown; texts on screen: ${texts()}")
    }

    fun click(label: String) {
        idle()
        act(label, SemanticsActions.OnClick)()
        idle()
    }

    /** Unlabelled clickable nodes (switches, bare icons) on the row of the last node showing [label], left to right. */
    fun rowControls(label: String): List<SemanticsNode> {
        idle()
        val all = roots().reversed().map { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .firstOrNull { ns -> ns.any { label in it.texts() || label in it.described() } }
            ?: throw AssertionError("'$label' not shown; texts on screen: ${texts()}")
        // Unclipped place and size, so a row scrolled out of view is found too.
        val top = { n: SemanticsNode -> n.positionInWindow.y }
        val a = all.last { label in it.texts() || label in it.described() }
        return all.filter { it.config.contains(SemanticsActions.OnClick) && it.texts().isEmpty() && it.described().isEmpty() &&
            top(it) < top(a) + a.size.height && top(it) + it.size.height > top(a) }.sortedBy { it.positionInWindow.x }
    }

    /** Taps [label] once it shows (a menu or dialog window may take a few frames to attach). */
    fun press(label: String) {
        waitFor(label, 5000)
        click(label)
    }

    /**
     * Types into the search field once it has focus: the screen asks for focus after a delay (100 ms
     * of real time), and a focus request landing after the text was set makes Compose throw on the
     * stale text layout, which stops the screen's recomposition.
     */
    fun typeWhenFocused(text: String) {
        val until = System.currentTimeMillis() + 5000
        fun focused() = nodes().any { it.config.contains(SemanticsActions.SetText) && it.config.getOrElseNullable(SemanticsProperties.Focused) { null } == true }
        while (!focused() && System.currentTimeMillis() < until) runFor(100)
        type(text)
    }
}
