package occlusion2

import android.graphics.Color
import com.uxcam.screenshot.model.UXCamOccludeAllTextFields
import com.uxcam.screenshot.model.UXCamOverlay
import occlusion2.OcclusionConverter.toUXCamOcclusion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScreenRuleStoreTest {
    private val home = ScreenName("Home")
    private val login = ScreenName(" LOGIN ")

    @Test
    fun sourcesResolveApiThenManualThenConfigAndOverlayBeforeBlur() {
        val store = ScreenRuleStore()
        val overlay = UXCamOverlay.Builder().setColor(Color.RED).setWithoutGesture(false).build()
        store.addScreens(OcclusionConverter.toRules(overlay, RuleSource.CONFIG))
        store.addRule(ScreenRule(RuleSource.MANUAL, BlurOcclusion(5, true), home))
        val textFields = UXCamOccludeAllTextFields(screens = listOf("login"), excludeMentionedScreens = true)
        store.setRules(OcclusionConverter.toRules(textFields, RuleSource.API))

        // The manual blur wins on Home over the config overlay; Login keeps the config overlay.
        assertEquals(OcclusionDecision(BlurOcclusion(5, true), OccludeAllTextFields), store.getDecision(home))
        assertEquals(OcclusionDecision(OverlayOcclusion(Color.RED, false), null), store.getDecision(login))

        // Converted back, the overlay keeps its colour and gesture setting.
        val back = store.getType(login)!!.toUXCamOcclusion() as UXCamOverlay
        assertEquals(Color.RED to false, back.color to back.isWithoutGesture)

        // Within one source an overlay goes before a blur.
        store.addRule(ScreenRule(RuleSource.MANUAL, OverlayOcclusion(Color.BLUE, true), home))
        assertEquals(OverlayOcclusion(Color.BLUE, true), store.getType(home))

        store.clear()
        assertNull(store.findViewLevel(home))
    }

    @Test
    fun includeListGivesScreenRulesAndNoScreensGiveOneDefault() {
        val include = UXCamOccludeAllTextFields(screens = listOf("A", "B"))
        assertEquals(
            listOf(ScreenRule(RuleSource.MANUAL, OccludeAllTextFields, ScreenName("a")), ScreenRule(RuleSource.MANUAL, OccludeAllTextFields, ScreenName("b"))),
            OcclusionConverter.toRules(include, RuleSource.MANUAL)
        )
        assertEquals(
            listOf(DefaultRule(RuleSource.MANUAL, OccludeAllTextFields)),
            OcclusionConverter.toRules(UXCamOccludeAllTextFields(screens = emptyList(), excludeMentionedScreens = true), RuleSource.MANUAL)
        )
    }
}
