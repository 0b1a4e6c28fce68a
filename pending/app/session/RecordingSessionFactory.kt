package app.session

import hh.Function0
import kotlin.jvm.internal.Lambda

internal class RecordingSessionFactory(private val owner: ServiceContainer) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // Creates a new GestureTracker on every invocation.
        return GestureTracker(owner.screenActionModule.trackerSource, owner.logger)
    }
}
