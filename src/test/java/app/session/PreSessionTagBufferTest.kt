package app.session

import org.junit.Assert.assertEquals
import org.junit.Test

class PreSessionTagBufferTest {
    private fun tag(mode: SubmissionMode, name: String?, session: String?) =
        PendingTag(null, mode, SubmissionSource.LIFECYCLE, name, null, session)

    @Test
    fun aNamedManualTagWinsOverAutoTagsAndTagsAreTakenPerSession() {
        val buffer = PreSessionTagBuffer()
        val auto = tag(SubmissionMode.AUTO, null, "s1")
        val manual = tag(SubmissionMode.MANUAL, "Checkout", "s1")
        val other = tag(SubmissionMode.AUTO, null, "s2")
        buffer.enqueue(auto)
        buffer.enqueue(other)
        buffer.enqueue(manual) // replaces the queued auto tag of its session
        buffer.enqueue(auto) // dropped: a named manual tag is queued
        buffer.enqueue(manual) // an identical tag replaces the first copy
        assertEquals(listOf(manual), buffer.takePendingByTag("s1"))
        assertEquals(listOf(other), buffer.takePendingByTag(null))
        assertEquals(emptyList<PendingTag>(), buffer.takePendingByTag(null))
    }
}
