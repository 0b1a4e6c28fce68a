package app.privacy

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Names the screen a window belongs to, so a view registered on one instance of a screen can be
 * found again in a later instance of the same screen.
 */
object ContextSignature {
    fun signatureOf(context: Context?): String? {
        var current = context
        // Unwraps ContextThemeWrapper and the like down to the activity when there is one.
        while (current is ContextWrapper && current !is Activity) {
            current = current.baseContext
        }
        return (current as? Activity ?: context)?.javaClass?.name
    }
}
