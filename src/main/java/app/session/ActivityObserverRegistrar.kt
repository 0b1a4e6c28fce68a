package app.session

import android.app.Activity

internal class ActivityObserverRegistrar(
    private val activity: Activity
) : Function1<ActivityObserver, Unit> {
    override fun invoke(observer: ActivityObserver) {
        // Tells each observer that the activity given at construction was resumed.
        observer.onResumed(this.activity)
    }
}
