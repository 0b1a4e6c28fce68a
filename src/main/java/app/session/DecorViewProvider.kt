/*
 * Reports whether OcclusionManager treats the current activity's decor view as occluded;
 * peekDecorView never creates a decor view, and a non-Activity context passes null.
 */
package app.session

import android.app.Activity
import app.session.BackendSessionStore
import occlusion.OcclusionManager

internal class DecorViewProvider(private val owner: ScreenshotManager) : () -> Any? {
    override fun invoke(): Any? {
        val occlusionManager = OcclusionManager.getInstance()
        val currentContext = BackendSessionStore.currentContext()
        val activity = currentContext as? Activity
        
        return occlusionManager.isOccluded(activity?.window?.peekDecorView())
    }
}
