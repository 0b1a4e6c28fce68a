package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class TimelineProjectorTest {
    private fun screen(id: Long, name: String, timeUs: Long) =
        ScreenTransition(id, name, timeUs, false, null, null, false, emptyList())

    private fun change(timeUs: Long, action: OcclusionAction, screen: String?, exclusions: List<String> = emptyList()) =
        OcclusionStateChanged(timeUs, action, "config", "blur", "all", screen, exclusions)

    @Test
    fun factsInTheStoreAreProjectedIntoScreensEventsAndOcclusionJson() {
        val store = FactStore()
        store.addFact(screen(1, "Home", 1_000_000))
        store.addFact(screen(2, "Checkout", 4_000_000))
        store.addFact(EventLogged("paid", 4_500_000, hashMapOf("amount" to 3)))
        store.addFact(EventLogged("opened", 4_600_000, null))
        val tap = GestureRecorded(7, GestureSnapshot(0, 4.7f, 10, 20, 10, 20, 1, false, true, "Checkout",
            emptyList(), """{"v":"button"}"""), 4_700_000, false)
        store.addFact(tap)
        store.addFact(GestureScreenActionUpdated(7, true, null))
        store.addFact(GestureScreenActionNamed(7, "Pay"))
        store.addFact(change(500_000, OcclusionAction.COVERED, "*"))
        store.addFact(change(2_000_000, OcclusionAction.COVERED, "Home", listOf("b", "", "a")))
        store.addFact(change(2_500_000, OcclusionAction.COVERED, "Home", listOf("a", "b"))) // unchanged: dropped
        store.addFact(change(3_000_000, OcclusionAction.UNCOVERED, "Home"))
        store.addFact(change(3_500_000, OcclusionAction.COVERED, "Home"))
        val facts = store.sessionFacts()

        // The store's "unknown" placeholder at 0 goes: nothing happened before the first screen.
        assertEquals(listOf("Home", "Checkout"), TimelineProjector.selectInitialScreens(facts).map { it.screenName })
        assertEquals(listOf("paid" to 4_500_000L, "opened" to 4_600_000L),
            TimelineProjector.toTimelineEvents(facts).map { it.tag to it.rawSessionTimeUs })
        assertEquals(GestureProjectionState(true, """{"v":"button","n":"Pay"}"""),
            TimelineProjector.mergeEventProperties(facts, store.gestures().single()))
        val json = OcclusionJsonEncoder.encode(TimelineProjector.projectFacts(facts))
        assertEquals("""[{"t":"blur","s":"config","tg":"all","a":[[0.5,null]]}]""", json.getJSONArray("*").toString())
        // The window left open on Home ends where the next screen starts.
        assertEquals("""[{"t":"blur","s":"config","tg":"all","a":[[2,3]],"x":["a","b"]},""" +
            """{"t":"blur","s":"config","tg":"all","a":[[3.5,4]]}]""", json.getJSONArray("Home").toString())
    }
}
