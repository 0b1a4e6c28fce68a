/*
 * Collects the app's window root views, each with its on-screen rectangle and a copy of its window
 * layout params. getRootViews asks WindowInspector for global window views, treating a throwing
 * call as an empty list, and converts each one through toRootData. It then appends the activity's
 * decor root if that root is attached and not already listed.
 */
package com.uxcam.screenaction.utils

import android.app.Activity
import android.view.View
import android.view.WindowManager
import android.view.inspector.WindowInspector
import roots.RootData

class AndroidWindowRootsSource {

    fun getRootViews(activity: Activity): List<RootData> {
        val globals: Iterable<View> = runCatching { WindowInspector.getGlobalWindowViews() }
                .getOrElse { emptyList() }
        val fromInspector: MutableList<RootData> = globals
                .mapNotNull { root -> toRootData(root) }
                .toMutableList()
        appendActivityDecorFallback(activity, fromInspector)
        return fromInspector
    }

    // Adds the activity's own decor root when the inspector did not report it.
    private fun appendActivityDecorFallback(activity: Activity, into: MutableList<RootData>) {
        val decor: View = runCatching { activity.window?.decorView }.getOrNull() ?: return
        val root: View = decor.rootView ?: decor
        // Skip when an entry already is this root or belongs to it, so the root is not listed
        // twice.
        if (into.any { it.view === root || it.view.rootView === root }) {
            return
        }
        if (!decor.isAttachedToWindow) {
            return
        }
        // Params fall back from the decor's own layout params, to the window attributes, to a
        // default instance.
        val params: WindowManager.LayoutParams =
                (decor.layoutParams as? WindowManager.LayoutParams)
                        ?: runCatching { activity.window?.attributes }.getOrNull()
                                ?: WindowManager.LayoutParams()
        into.add(RootData(root, root.rectOnScreen(), params.copy()))
    }

    private fun toRootData(view: View): RootData? {
        // Hidden roots and roots without window layout params are dropped.
        if (!view.isShown) return null
        val rootView = view.rootView ?: view
        val params = rootView.layoutParams as? WindowManager.LayoutParams ?: return null
        return RootData(rootView, rootView.rectOnScreen(), params.copy())
    }
}
