package app.session

import java.util.concurrent.atomic.AtomicReference

/** The process-wide cross-feature bridge that InstanceProvider creates once and hands out. */
class CrossFeatureBridge {
    companion object {
        @JvmField
        val instanceRef = AtomicReference<CrossFeatureBridge?>()
    }
}
