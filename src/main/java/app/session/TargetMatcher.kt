package app.session

import android.app.Application

/**
 * A rule that matches an application (tested by TargetFilter).
 */
interface TargetMatcher {
    fun matches(target: Application): Boolean
}
