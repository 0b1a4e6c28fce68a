package app.session

import java.util.concurrent.atomic.AtomicReference

/** The process-wide bridge other features read SDK feature flags through (InstanceProvider hands it out). */
class CrossFeatureBridge {
    fun getFlag(name: String): Boolean = FeatureFlags.isEnabled(name)

    companion object {
        @JvmField
        val instanceRef = AtomicReference<CrossFeatureBridge?>()
    }
}
