package app.privacy

import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import java.util.LinkedHashSet

/**
 * Finds sensitive EditText fields by walking the view hierarchy.
 *
 * Detection criteria:
 * - Forced masking flag
 * - Password input types (via InputType flags)
 * - PasswordTransformationMethod
 * - Credit card and OTP autofill hints
 */
internal class SensitiveFieldFinder : RenderClock {
    /**
     * Autofill hints exist only from API 26 (O), so older devices never count as
     * autofill-sensitive.
     */
    private fun isAutofillSensitive(editText: EditText): Boolean {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return false
        val hints = editText.autofillHints ?: return false
        return hints.any { hint ->
            val lower = hint.lowercase(java.util.Locale.ROOT)
            hint == android.view.View.AUTOFILL_HINT_CREDIT_CARD_NUMBER ||
                hint == android.view.View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE ||
                hint == android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE ||
                hint == android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH ||
                hint == android.view.View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR ||
                (lower.contains("otp"))
        }
    }

    /**
     * Returns true if the given EditText shows a password-style input.
     */
    private fun isPasswordInput(editText: EditText): Boolean {
        // A password transformation masks the field even when the input type says plain text.
        if (editText.transformationMethod is PasswordTransformationMethod) return true
        val inputType = editText.inputType
        // Class and variation are separate bit ranges of inputType. A variation value only means
        // something together with its class, so both are masked out before comparing.
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val klass = inputType and InputType.TYPE_MASK_CLASS
        return (klass == InputType.TYPE_CLASS_TEXT &&
                (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    /**
     * Determines if an EditText needs masking based on the forced flag and view properties.
     */
    private fun needsMasking(editText: EditText, forced: Boolean): Boolean {
        // The forced flag is checked first, so when forced every EditText is masked whatever its
        // type.
        return when {
            forced -> true
            isPasswordInput(editText) -> true
            isAutofillSensitive(editText) -> true
            else -> false
        }
    }

    /**
     * Recursively walks the view tree collecting sensitive EditTexts.
     */
    private fun collectSensitiveFields(
        rootView: ViewGroup,
        forced: Boolean,
        sensitiveFields: MutableSet<View>
    ) {

        // Depth-first in child order: a nested group is fully searched before its later siblings,
        // which fixes the order of the result set.
        for (i in 0 until rootView.childCount) {
            val child = rootView.getChildAt(i)

            when (child) {
                is ViewGroup -> sensitiveFields.apply {
                    collectSensitiveFields(child, forced, sensitiveFields)
                }

                is EditText -> sensitiveFields.apply {
                    if (needsMasking(child, forced)) {
                        add(child)
                    }
                }
            }
        }

    }

    /**
     * Entry point: find all sensitive fields under [rootView], masking every EditText when [forced] is set.
     */
    override fun findSensitiveFields(
        rootView: ViewGroup,
        activityName: String?,
        blockGestures: Boolean,
        forced: Boolean
    ): Set<View> {
        // Duration and field count are recorded on every call, including scans that find nothing.
        val startTime = System.currentTimeMillis()
        // LinkedHashSet drops duplicates and keeps discovery order.
        val fields = LinkedHashSet<View>()
        collectSensitiveFields(rootView, forced, fields)
        val elapsed = System.currentTimeMillis() - startTime
        ScanStats.recordTiming(elapsed, fields.size)
        return fields
    }
}
