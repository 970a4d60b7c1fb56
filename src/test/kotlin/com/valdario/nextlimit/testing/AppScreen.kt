package com.valdario.nextlimit.testing

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Reads and drives the Compose screen of an activity under Robolectric, through the semantics tree
 * that Compose keeps for accessibility and tests (the Compose test artifacts are not served here).
 */
class AppScreen(private val activity: Activity) {
    /**
     * Search stops at a Compose root; views below it are not searched for further roots.
     */
    private fun roots(view: View = activity.window.decorView): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        // The unmerged tree keeps each text on its own node, so a match points at the node that
        // holds it.
        return roots().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Content descriptions count as texts, so icons can be found by their description.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Runs what the main looper holds, then waits a little for background work, [rounds] times. */
    fun settle(rounds: Int = 5) {
        // Five rounds give about 100 ms of sleep for background threads, each followed by running
        // what they posted to main.
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The final idle runs what the last sleep let background work post.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Waits until [text] shows (up to [timeoutMillis]) and returns whether it did. */
    fun waitFor(text: String, timeoutMillis: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            settle(1)
            // This is a substring match: a longer text that contains [text] also counts.
            if (texts().any { text in it }) return true
        }
        return false
    }

    /** Clicks the nearest clickable node that holds [text] or contains it. */
    fun click(text: String) {
        check(waitFor(text)) { "\"$text\" is not on screen: ${texts()}" }
        // The first match in tree order is used.
        val holder = nodes().first { node -> node.texts().any { text in it } }
        var node: SemanticsNode? = holder
        // The holder is often not clickable itself, so the search climbs to the nearest ancestor
        // with a click action.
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
        // Before layout the view measures 0 × 0, which createBitmap rejects, so each side is at
        // least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun SemanticsNode.subtree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.subtree() }

    private fun SemanticsNode.click() {
        var node: SemanticsNode? = this
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "${texts()} is not clickable" }()
    }

    /** Scrolls the first scrollable list on screen until [text] shows, and returns whether it did. */
    fun scrollTo(text: String, steps: Int = 40): Boolean {
        repeat(steps) {
            if (texts().any { text in it }) return true
            // It gives up when no node on screen can scroll.
            val list = nodes().firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return false
            // Each step scrolls forward by half the list's height, so 40 steps cover about 20
            // screens of list.
            checkNotNull(list.config[SemanticsActions.ScrollBy].action)(0f, list.size.height / 2f)
            settle(2)
        }
        // The text is checked once more, after the last scroll.
        return texts().any { text in it }
    }

    /** The smallest part of the screen that shows [context] and something to click, such as one row of a list. */
    private fun row(context: String): SemanticsNode? = nodes()
        .filter { part ->
            part.subtree().let { all -> all.any { node -> node.texts().any { context in it } } && all.any { SemanticsActions.OnClick in it.config } }
        }
        .minByOrNull { it.subtree().size }

    /** The texts of the row that shows [context]. */
    fun rowTexts(context: String): List<String> = row(context)?.subtree()?.flatMap { it.texts() }.orEmpty()

    /** Waits until [condition] holds (up to [timeoutMillis]) and returns whether it did. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            settle(1)
            if (condition()) return true
        }
        return false
    }

    /** Waits until the row that shows [context] shows [text] (up to [timeoutMillis]) and returns whether it did. */
    fun waitFor(text: String, context: String, timeoutMillis: Long = 10_000): Boolean =
        waitUntil(timeoutMillis) { rowTexts(context).any { text in it } }

    /** Clicks [text] in the row that shows [context]. */
    fun click(text: String, context: String) {
        check(waitFor(text, context)) { "\"$text\" is not in the row of \"$context\": ${texts()}" }
        checkNotNull(row(context)).subtree().first { node -> node.texts().any { text in it } }.click()
        settle()
    }

    /** Flips the switch in the row that shows [text]. */
    fun toggle(text: String) {
        check(waitFor(text)) { "\"$text\" is not on screen: ${texts()}" }
        checkNotNull(row(text)?.subtree()?.firstOrNull { SemanticsProperties.ToggleableState in it.config }) { "No switch by \"$text\"" }.click()
        settle()
    }

    /** Like [click], for a [text] that a longer text on screen also holds: clicks the node showing exactly [text]. */
    fun clickExact(text: String) {
        check(waitFor(text)) { "\"$text\" is not on screen: ${texts()}" }
        // This is an exact match against whole texts, unlike the substring match in [click].
        var node: SemanticsNode? = nodes().firstOrNull { text in it.texts() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        settle()
    }

    /**
     * Opens the drop-down menu behind [opener] and picks [item] in it. While a menu is open, Compose
     * under Robolectric keeps posting work and the main looper never idles, so it is stepped one task
     * at a time until the menu has closed.
     */
    fun choose(opener: String, item: String) {
        check(waitFor(opener)) { "\"$opener\" is not on screen: ${texts()}" }
        nodes().first { node -> node.texts().any { opener in it } }.click()
        val looper = shadowOf(Looper.getMainLooper())
        // Open menus are the attached windows other than the activity's own decor view.
        fun menu() = WindowManagerGlobal.getInstance().windowViews.filter { it !== activity.window.decorView }
            .flatMap(::roots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.subtree() }
        var steps = 0
        while (menu().none { node -> node.texts().any { item in it } }) {
            // It fails after 1,000 steps if the item never shows in any menu.
            check(steps++ < 1_000) { "\"$item\" is in no menu" }
            if (!looper.isIdle) looper.runOneTask()
        }
        menu().first { node -> node.texts().any { item in it } }.click()
        // The step count carries over from opening the menu, so the two loops share at most 2,000
        // steps; the closing loop stops there without failing.
        while (menu().isNotEmpty() && steps++ < 2_000) if (!looper.isIdle) looper.runOneTask()
        settle()
    }

    /** Moves the slider that reads [description] to [value], as a drag would. */
    fun slide(description: String, value: Float) {
        val slider = nodes().first { node -> SemanticsActions.SetProgress in node.config && node.texts().any { description in it } }
        // The value is given in the slider's own range, as a drag would set it.
        checkNotNull(slider.config[SemanticsActions.SetProgress].action)(value)
        settle()
    }

    /** Clicks [text] in the dialog shown last: a dialog has its own window, beside the activity's. */
    fun clickInDialog(text: String) {
        settle()
        val window = checkNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window) { "No dialog is shown" }
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        val holder = roots(window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { node -> node.texts().any { text in it } }
        // It clicks the nearest clickable node on the way up from the holder; if none exists,
        // firstNotNullOf throws.
        generateSequence(holder) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.action }()
        settle()
    }

    /**
     * Answers the system's last permission prompt as the user would, and returns the permissions it
     * asked for. The answer comes back through the activity like the system's, so a later prompt
     * can show (Android refuses a new one while one is open).
     */
    fun answerPermissionPrompt(granted: Boolean): List<String> {
        // It waits up to 250 settle rounds for a prompt; peeking leaves the prompt in place for
        // the line below.
        repeat(250) { if (shadowOf(activity).peekNextStartedActivityForResult() == null) settle(1) }
        val prompt = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no prompt is open" }.intent
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES").orEmpty()
        // The permissions are granted before the result is delivered, so checks made on receiving
        // it already see them.
        if (granted) shadowOf(activity.application).grantPermissions(*names)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(
            prompt,
            Activity.RESULT_OK,
            Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { answer }),
        )
        settle()
        return names.toList()
    }

    /** The platform's part for speech: waits for the app's TextToSpeech and reports that it started. */
    fun startSpeechEngine() {
        // It waits up to 250 settle rounds for the app to create its engine.
        repeat(250) { if (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) settle(1) }
        val engine = checkNotNull(ShadowTextToSpeech.getLastTextToSpeechInstance()) { "no speech engine was created" }
        // Robolectric's engine never reports its start by itself.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        settle()
    }
}
