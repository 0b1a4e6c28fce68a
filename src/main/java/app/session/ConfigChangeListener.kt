package app.session

import android.app.Application
import android.content.ComponentCallbacks
import android.content.res.Configuration

internal class ConfigChangeListener(
    private val recorder: ActivityInstrumentor,
    private val application: Application,
) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Config changes before init are ignored; rotation is probed only once initialized is set.
        if (!recorder.sessionRepository.initialized.get()) {
            return
        }

        recorder.probeDisplayRotation(application)
    }

    /**
     * Low memory needs no action here.
     */
    override fun onLowMemory() = Unit
}
