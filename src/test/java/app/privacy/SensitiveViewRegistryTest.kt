package app.privacy

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensitiveViewRegistryTest {
    /** A started activity showing three fields with ids 1, 2 and 3. */
    private fun screen(): List<View> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val fields = (1..3).map { id -> EditText(activity).apply { this.id = id } }
        activity.setContentView(LinearLayout(activity).apply { fields.forEach(::addView) })
        return fields
    }

    @Test
    fun manualExcludedAndAutoViewsPerRoot() {
        val registry = SensitiveViewRegistry()
        val (a, b, c) = screen()
        val root = SensitiveRoot(a.rootView)

        registry.registerManualView(a, true)
        registry.excludeView(b)
        registry.registerAutoViews(root, listOf(a, b, c))

        // The manual entry wins over the auto one for a; the excluded b is never registered.
        assertEquals(
            setOf(RegistryEntry(a, ViewDetectionMode.MANUAL, true), RegistryEntry(c, ViewDetectionMode.AUTO, false)),
            registry.entriesFor(root)
        )

        // A later instance of the same screen gets the manual view back by its id.
        val (a2, _, _) = screen()
        registry.applyManualDescriptors(a2.rootView)
        assertEquals(setOf(RegistryEntry(a2, ViewDetectionMode.MANUAL, true)), registry.entriesFor(SensitiveRoot(a2.rootView)))

        // A detached auto view drops out; the manual one stays registered.
        (c.parent as LinearLayout).removeView(c)
        assertEquals(setOf(RegistryEntry(a, ViewDetectionMode.MANUAL, true)), registry.entriesFor(root))
    }

    @Test
    fun excludingAnAutoRegisteredViewUnmasksIt() {
        val registry = SensitiveViewRegistry()
        val (a, b, _) = screen()
        val root = SensitiveRoot(a.rootView)

        registry.registerAutoViews(root, listOf(a, b))
        registry.excludeView(b)

        assertEquals(setOf(RegistryEntry(a, ViewDetectionMode.AUTO, false)), registry.entriesFor(root))
    }
}
