package app.capture

import android.view.View
import java.lang.ref.WeakReference

/**
 * A composable marked to be occluded: its bounds ([x], [y], [right], [bottom]) inside its compose
 * view, the view's offset in the window ([parentX], [parentY]) and the compose view itself.
 */
data class OccludeComposable(
    val identifier: Any,
    val view: WeakReference<View>,
    val x: Float,
    val y: Float,
    val right: Float,
    val bottom: Float,
    val parentX: Float,
    val parentY: Float,
)
