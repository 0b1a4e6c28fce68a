package app.session

import android.content.Context
import android.graphics.Color
import com.uxcam.Backstop
import occlusion2.AITextOcclusion
import occlusion2.BlurOcclusion
import occlusion2.DefaultRule
import occlusion2.EffectType
import occlusion2.OccludeAllTextFields
import occlusion2.OverlayOcclusion
import occlusion2.Rule
import occlusion2.RuleSource
import occlusion2.ScreenName
import occlusion2.ScreenRule
import ocr.OcrLanguage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The verified settings' hand-over (SettingsApplier): "data.settings" of the verify answer switches
 * the tapped view's screen action on ("screenActionsEnabled") and its "occlusions" (none when
 * absent) become the dashboard's rules in the rule cache's store, replacing those of the previous
 * answer. Each rule is
 * the occlusion model in its plain form: "type" (an EffectType name), "screen" for one screen or
 * else "excluded" screens, and "blurRadius", "color", "withoutGesture" as the kind takes them.
 */
internal class OfflineSettingsSync(
    private val raw: JSONObject,
    private val context: Context,
    private val ruleCache: RuleCache,
    private val pipeline: Backstop,
    private val sessionId: String?,
) {
    fun execute() {
        val settings = raw.optJSONObject("data")?.optJSONObject("settings") ?: return
        ServiceContainer.getInstance().settings.screenActionsEnabled = settings.optBoolean("screenActionsEnabled")
        val occlusions = settings.optJSONArray("occlusions") ?: JSONArray()
        val rules = (0 until occlusions.length()).mapNotNull {
            try {
                toRule(occlusions.getJSONObject(it))
            } catch (e: IllegalArgumentException) {
                null
            } catch (e: JSONException) {
                null
            }
        }
        ruleCache.store.clear()
        ruleCache.store.setRules(rules)
        OcclusionReporter.reportApplied(rules)
    }

    private fun toRule(item: JSONObject): Rule {
        val withoutGesture = item.optBoolean("withoutGesture", true)
        val kind = when (EffectType.valueOf(item.getString("type"))) {
            EffectType.BLUR -> BlurOcclusion(item.optInt("blurRadius"), withoutGesture)
            EffectType.OVERLAY -> OverlayOcclusion(item.optInt("color", Color.BLACK), withoutGesture)
            EffectType.OCCLUDE_ALL_TEXT_FIELDS -> OccludeAllTextFields
            EffectType.AI_TEXT -> AITextOcclusion(OcrLanguage.LATIN, withoutGesture)
        }
        val screen = item.optString("screen")
        if (screen.isNotEmpty()) return ScreenRule(RuleSource.API, kind, ScreenName(screen))
        val excluded = item.optJSONArray("excluded")
        return DefaultRule(RuleSource.API, kind, (0 until (excluded?.length() ?: 0)).map { ScreenName(excluded!!.getString(it)) }.toSet())
    }
}
