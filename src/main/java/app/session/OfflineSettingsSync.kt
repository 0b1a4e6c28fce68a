package app.session

import android.content.Context
import com.uxcam.Backstop
import org.json.JSONObject

/**
 * The verified settings' hand-over to the occlusion rule cache (SettingsApplier). The first commit
 * holds neither this class nor the settings fields it would read, so it applies nothing yet: the
 * rule cache keeps the rules the app configures.
 */
internal class OfflineSettingsSync(
    private val raw: JSONObject,
    private val context: Context,
    private val ruleCache: RuleCache,
    private val pipeline: Backstop,
    private val sessionId: String?,
) {
    fun execute() = Unit
}
