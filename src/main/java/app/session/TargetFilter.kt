/*
 * A predicate object that tells whether a TargetMatcher matches the Application given at
 * construction.
 */
package app.session

import android.app.Application

@Suppress("UNUSED")
internal class TargetFilter(private val target: Application) : (TargetMatcher) -> Boolean {

    override fun invoke(it: TargetMatcher): Boolean {

        return it.matches(target)
    }
}
