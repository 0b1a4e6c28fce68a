package app.session

import app.sdk.SdkHolder
import app.transition.ScreenSnapshot

object SafeCurrentFetcher : Function0<ScreenSnapshot?> {
    override fun invoke(): ScreenSnapshot? {
        // Any Throwable, errors included, becomes null, so callers never see a failure.
        return try {
            SdkHolder.get().occlusionProvider().currentSnapshot()
        } catch (e: Throwable) {
            null
        }
    }
}
