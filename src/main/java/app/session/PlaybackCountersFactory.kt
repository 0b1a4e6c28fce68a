/*
 * Function object that returns a new PlaybackCounters on every call.
 */
package app.session

object PlaybackCountersFactory : () -> PlaybackCounters {

    override fun invoke(): PlaybackCounters {
        return PlaybackCounters()
    }

}
