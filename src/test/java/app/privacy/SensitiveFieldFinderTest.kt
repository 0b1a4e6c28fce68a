package app.privacy

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SensitiveFieldFinderTest {
    @Test
    fun passwordCardAndOtpFieldsAreFoundInTreeOrder() {
        val context = RuntimeEnvironment.getApplication()
        fun field(type: Int, vararg hints: String) = EditText(context).apply {
            inputType = type
            if (hints.isNotEmpty()) setAutofillHints(*hints)
        }
        val text = InputType.TYPE_CLASS_TEXT
        val plain = field(text)
        val password = field(text or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val pin = field(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val card = field(InputType.TYPE_CLASS_NUMBER, View.AUTOFILL_HINT_CREDIT_CARD_NUMBER)
        val otp = field(InputType.TYPE_CLASS_NUMBER, "smsOTPCode")
        // A number field with the text class's password variation bits is not a password.
        val number = field(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val nested = LinearLayout(context).apply { addView(password); addView(card) }
        val root = FrameLayout(context).apply { listOf(plain, nested, pin, otp, number).forEach(::addView) }

        val finder = SensitiveFieldFinder()
        assertEquals(listOf(password, card, pin, otp), finder.findSensitiveFields(root, "Main", false, false).toList())
        assertEquals(listOf(plain, password, card, pin, otp, number), finder.findSensitiveFields(root, "Main", false, true).toList())
    }

    @Test
    fun singleViewCheckAddsEachSensitiveFieldOnce() {
        val context = RuntimeEnvironment.getApplication()
        val password = EditText(context).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD }
        val occlusion = SensitiveViewOcclusion(object : ViewHierarchyChecker {})

        val first = occlusion.collectOcclusions(password, "Main", emptyList(), false, false).occludeViews
        assertEquals(listOf(password), first.map { it.view.get() })
        assertEquals("Main", first[0].activityName)
        assertEquals(emptyList<Any>(), occlusion.collectOcclusions(password, "Main", first, false, false).occludeViews)
        assertEquals(emptyList<Any>(), occlusion.collectOcclusions(EditText(context), "Main", emptyList(), false, false).occludeViews)
    }
}
