package com.valdario.nextlimit.testing

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Reads and drives the Compose screen of an activity under Robolectric, through the semantics tree
 * that Compose keeps for accessibility and tests (the Compose test artifacts are not served here).
 */
class AppScreen(private val activity: Activity) {
    private fun roots(view: View = activity.window.decorView): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Runs what the main looper holds, then waits a little for background work, [rounds] times. */
    fun settle(rounds: Int = 5) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits until [text] shows (up to [timeoutMillis]) and returns whether it did. */
    fun waitFor(text: String, timeoutMillis: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            settle(1)
            if (texts().any { text in it }) return true
        }
        return false
    }

    /** Clicks the nearest clickable node that holds [text] or contains it. */
    fun click(text: String) {
        check(waitFor(text)) { "\"$text\" is not on screen: ${texts()}" }
        val holder = nodes().first { node -> node.texts().any { text in it } }
        var node: SemanticsNode? = holder
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) {
            "\"$text\" is not clickable"
        }
        action()
        settle()
    }

    /** Draws the activity's window into a PNG file. */
    fun writePng(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Scrolls the screen's scrollable list down, half a screen at a time, until [text] shows. */
    fun scrollTo(text: String, steps: Int = 40): Boolean {
        repeat(steps) {
            if (texts().any { text in it }) return true
            val list = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null } ?: return false
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, list.size.height / 2f)
            settle(1)
        }
        return texts().any { text in it }
    }

    /** Moves the slider labelled [label] to [value] and lets go, as a finished drag does. */
    fun slide(label: String, value: Float) {
        val slider = nodes().first { node ->
            node.config.getOrNull(SemanticsActions.SetProgress) != null && node.texts().any { label in it }
        }
        slider.config[SemanticsActions.SetProgress].action?.invoke(value)
        settle()
    }

    /** Clicks [text] in the dialog shown last: a dialog has its own window, beside the activity's. */
    fun clickInDialog(text: String) {
        settle()
        val window = checkNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window) { "No dialog is shown" }
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        val holder = roots(window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { node -> node.texts().any { text in it } }
        generateSequence(holder) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.action }()
        settle()
    }
}
