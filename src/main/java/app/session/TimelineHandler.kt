package app.session

import android.app.Activity

/**
 * What runs once the timeline accepts a screen tag: the tag state takes the screen name, then the
 * side effects for the activity run. Failures are logged through [eventLogger].
 */
internal interface TimelineHandler {
    val tagState: ScreenResolver
    val eventLogger: SdkEventLogger
    fun postAcceptSideEffects(activity: Activity)
}
