/*
 * Bundles a view with its detection source and gesture-blocking flag.
 */
package app.privacy

import android.view.View

data class RegistryEntry(
    val view: View,
    val source: ViewDetectionMode,
    val blockGestures: Boolean
)
