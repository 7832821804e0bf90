/*
 * Finds every Compose root in every attached window through reflection on WindowManagerGlobal and
 * flattens each semantics tree into one list. Nodes are matched by their text, editable text or
 * content description. has, isEnabled, click and type all rebuild that list on each call, so they
 * see the current screen.
 */
package com.ralneria.android

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/**
 * Reads and drives the app's Compose screens through their semantics, in every window (the
 * activity and its dialogs), the way a user sees them: by visible text.
 */
object Screen {
    private fun roots(): List<View> {
        // WindowManagerGlobal is hidden API, so its singleton and its list of window root views
        // are reached by reflection; toList copies that list so later window changes do not alter
        // the snapshot.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.toList()
    }

    /**
     * Descends through view groups until it reaches a Compose host, and does not search inside
     * that host's children.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lays each root out first, as Compose's own test rule does: under Robolectric's legacy
     * graphics no draw pass comes to do it.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        val result = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            // Parents are added before their children, so a later position means a deeper node or
            // a later root.
            result += node
            node.children.forEach(::walk)
        }
        roots().flatMap(::composeRoots).forEach { root ->
            root.measureAndLayoutForTest()
            walk(root.semanticsOwner.rootSemanticsNode)
        }
        return result
    }

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun allText(): String = nodes().flatMap { it.texts() }.joinToString("\n")

    /**
     * Matches substrings, so has("AMY1") also finds "我的邀请码 AMY1".
     */
    fun has(text: String): Boolean = nodes().any { node -> node.texts().any { it.contains(text) } }

    /**
     * A node counts as enabled when it has no Disabled property; the lookup fails like click when
     * nothing clickable shows the text.
     */
    fun isEnabled(text: String): Boolean = clickable(text).config.getOrNull(SemanticsProperties.Disabled) == null

    private fun clickable(text: String): SemanticsNode =
        nodes().lastOrNull { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.texts().any { it == text } }
            ?: nodes().lastOrNull { node -> node.config.getOrNull(SemanticsActions.OnClick) != null && node.texts().any { it.contains(text) } }
            ?: error("nothing clickable shows \"$text\" in:\n${allText()}")

    fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types into the text field whose label (or current text) is [label]. */
    fun type(label: String, value: String) {
        // Unlike click, this takes the first field whose texts contain the label as a substring.
        val field = nodes().firstOrNull { node -> node.config.getOrNull(SemanticsActions.SetText) != null && node.texts().any { it.contains(label) } }
            ?: error("no text field \"$label\" in:\n${allText()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    }
}
