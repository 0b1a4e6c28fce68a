package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineProjectorTest {
    private fun screen(id: Long, name: String, timeUs: Long) =
        ScreenTransition(id, name, timeUs, false, null, null, false, emptyList())

    private fun change(timeUs: Long, action: OcclusionAction, screen: String?, exclusions: List<String> = emptyList()) =
        OcclusionStateChanged(timeUs, action, "config", "blur", "all", screen, exclusions)

    @Test
    fun occlusionFactsAreClippedToTheirScreensTimeAndEncoded() {
        val facts = SessionFacts(
            listOf(screen(1, "Home", 1_000_000), screen(2, "Checkout", 4_000_000)),
            emptyList(), emptyList(), emptyList(), emptyList(),
            listOf(
                change(500_000, OcclusionAction.COVERED, "*"),
                change(2_000_000, OcclusionAction.COVERED, "Home", listOf("b", "", "a")),
                change(3_000_000, OcclusionAction.UNCOVERED, "Home"),
                change(3_500_000, OcclusionAction.COVERED, "Home"),
            ),
            emptyList(), emptyList(), emptyList(), emptyList(),
        )
        val json = OcclusionJsonEncoder.encode(TimelineProjector.projectFacts(facts))
        assertEquals("""[{"t":"blur","s":"config","tg":"all","a":[[0.5,null]]}]""", json.getJSONArray("*").toString())
        // The window left open on Home ends where the next screen starts.
        assertEquals("""[{"t":"blur","s":"config","tg":"all","a":[[2,3]],"x":["a","b"]},""" +
            """{"t":"blur","s":"config","tg":"all","a":[[3.5,4]]}]""", json.getJSONArray("Home").toString())
    }
}
