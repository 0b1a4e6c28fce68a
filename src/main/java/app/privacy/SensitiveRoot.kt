package app.privacy

import android.view.View

/**
 * The root view of one window, the key under which auto-detected views are registered.
 */
data class SensitiveRoot(val rootView: View)
