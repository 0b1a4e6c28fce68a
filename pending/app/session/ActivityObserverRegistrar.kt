package app.session

import android.app.Activity

class ActivityObserverRegistrar(
    private val activity: Activity
) : Function1<ActivityObserver, Unit> {
    override fun invoke(observer: ActivityObserver) {
        // Attaches each observer's target to the activity given at construction.
        observer.target.attach(this.activity)
    }
}
