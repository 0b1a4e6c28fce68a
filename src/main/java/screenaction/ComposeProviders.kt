package screenaction

import android.util.Log
import java.lang.reflect.Field
import java.lang.reflect.Method

private const val TAG = "ComposeProviders"

/**
 * Loads androidx.compose.ui.platform.ComposeView, or null when Compose is not on the classpath.
 */
internal object ComposeViewClassProvider : () -> Class<*>? {
    override fun invoke(): Class<*>? =
        runCatching { Class.forName("androidx.compose.ui.platform.ComposeView") }.getOrNull()
}

/**
 * The accessible semanticsOwner field of AndroidComposeView, or null when it can't be found.
 */
internal object SemanticsOwnerFieldProvider : () -> Field? {
    override fun invoke(): Field? =
        runCatching {
            Class.forName("androidx.compose.ui.platform.AndroidComposeView")
                .getDeclaredField("semanticsOwner")
                .apply { isAccessible = true }
        }.onFailure { e -> Log.w(TAG, "semanticsOwner field not found: ${e.message}") }.getOrNull()
}

/**
 * The static app.semantics.ComposeSemanticsScanner.collectScreenActions(RootData, String, boolean),
 * or null when the scanner or Compose is missing.
 */
internal object ComposeSemanticsMethodProvider : () -> Method? {
    override fun invoke(): Method? =
        runCatching {
            Class.forName("app.semantics.ComposeSemanticsScanner").getMethod(
                "collectScreenActions",
                roots.RootData::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
            )
        }.onFailure { e -> Log.w(TAG, "Compose scanner not found: ${e.message}") }.getOrNull()
}

/**
 * Whether Compose screen actions can be collected: true once ComposeView loads.
 */
internal object ComposeFlag {
    val enabled: Lazy<Boolean> = lazy { ComposeViewClassProvider() != null }
}
