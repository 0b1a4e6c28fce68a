/*
 * Turns typed values into two normalized keyword sets and packs them with the given settings into
 * a SessionContext2.
 */
package app.session

import java.util.Locale

object KeywordSetBuilder {

    @JvmStatic
    fun createRuleSet(baseApiTimeoutMs: Int, maxCaptures: Int, forceEncryption: Boolean, comparables: ArrayList<TypedValue> ): SessionContext2 {
        val fullAdded = mutableSetOf<String>()
        val partialAdded = mutableSetOf<String>()
        comparables.forEach {
            // Trimming and lowercasing with Locale.ROOT make " Foo " match "foo"; types other than
            // 1 and 2 are ignored.
            val value = it.value.trim().lowercase(Locale.ROOT)
            when (it.type) {
                1 -> partialAdded.add(value)
                2 -> fullAdded.add(value)
            }
        }
        return SessionContext2(baseApiTimeoutMs,maxCaptures, forceEncryption, fullAdded, partialAdded)
    }
}
