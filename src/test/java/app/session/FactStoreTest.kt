package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FactStoreTest {
    private fun screen(id: Long, name: String, timeUs: Long) =
        ScreenTransition(id, name, timeUs, false, null, null, false, emptyList())

    @Test
    fun screenFactsAreFoundByTimeAndTheLatestIsTheCurrentScreen() {
        val facts = FactStore()
        facts.addFact(screen(1, "Home", 1_000))
        facts.addFact(screen(3, "Checkout", 5_000))
        facts.addFact(screen(2, "Cart", 3_000)) // out of order: the index is rebuilt
        facts.addFact(screen(2, "Again", 9_000)) // a repeated context id keeps the first
        assertEquals("Checkout", facts.currentScreenName())
        assertEquals(3L, facts.currentContextId())
        assertEquals("Cart", facts.findRecordAt(4_000)?.screenName)
        assertEquals("unknown", facts.findRecordAt(500)?.screenName)
        facts.removeRecord(3)
        assertEquals("Cart", facts.currentScreenName())
        facts.reset()
        assertEquals("unknown", facts.currentScreenName())
        assertNull(FactStore().findRecordAt(-1))
    }
}
