/*
 * Decides whether one view needs occluding and, if so, wraps it in a UXCamOccludeView.
 * collectOcclusions accepts only an EditText and skips it when the given list already references
 * it. It then asks needsMasking, which tries the forced flag, the password checks and the autofill
 * hints in that order. Children are not visited, so the result carries at most one entry.
 */
package app.privacy

import android.os.Build
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText

import com.uxcam.screenaction.models.UXCamOccludeView

import java.lang.ref.WeakReference
import java.util.Locale

class SensitiveViewOcclusion(
    private val viewHierarchyChecker: ViewHierarchyChecker
) : ViewOcclusionSource {
    private fun isAutofillSensitive(editText: EditText): Boolean {
        // Autofill hints exist only from API 26, so older devices never match here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val hints = editText.autofillHints ?: return false
        return hints.any { hint ->
            val lower = hint.lowercase(Locale.ROOT)
            hint == View.AUTOFILL_HINT_CREDIT_CARD_NUMBER ||
                hint == View.AUTOFILL_HINT_CREDIT_CARD_SECURITY_CODE ||
                hint == View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_DATE ||
                hint == View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_MONTH ||
                hint == View.AUTOFILL_HINT_CREDIT_CARD_EXPIRATION_YEAR ||
                (lower.contains("otp"))
        }
    }

    /**
     * Returns true if the given EditText shows a password-style input.
     */
    private fun isPasswordInput(editText: EditText): Boolean {
        if (editText.transformationMethod is PasswordTransformationMethod) return true
        val inputType = editText.inputType
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        // Variation bits mean different things in each class: the value for a numeric password
        // also marks a URI text field, so each variation is tested together with its class.
        val klass = inputType and InputType.TYPE_MASK_CLASS
        return (klass == InputType.TYPE_CLASS_TEXT &&
            (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
            (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }

    /**
     * Check if view has been explicitly forced to be sensitive.
     */
    private fun isForced(forced: Boolean): Boolean {
        return forced
    }

    /**
     * Determines if an EditText needs masking based on the forced flag and view properties.
     */
    private fun needsMasking(editText: EditText, forced: Boolean): Boolean {
        return when {
            // A forced flag short-circuits before any view property is read.
            isForced(forced) -> true
            isPasswordInput(editText) -> true
            isAutofillSensitive(editText) -> true
            else -> false
        }
    }

    override fun collectOcclusions(
        rootView: View,
        activityName: String?,
        currentSensitiveViewsToHide: List<UXCamOccludeView>,
        blockGestures: Boolean,
        forced: Boolean
    ): OcclusionResult {
        val childFields = mutableListOf<UXCamOccludeView>()

        if (rootView !is EditText) return OcclusionResult(childFields, emptyList(), null)

        fun isAlreadyHidden(allSensitiveViewList: List<UXCamOccludeView>, view: View): Boolean =
            allSensitiveViewList.any {
                // A cleared weak reference returns null and so never matches the live view.
                it.view.get() == view
            }

        if (!isAlreadyHidden(currentSensitiveViewsToHide, rootView)) {
            if (needsMasking(rootView, forced)) {
                childFields.add(
                    UXCamOccludeView(false).apply {
                        view = WeakReference(rootView)
                        stopTrackingGestures = blockGestures
                        this.activityName = activityName
                    }
                )
            }
        }

        return OcclusionResult(childFields, emptyList(), null)
    }

    companion object
}
