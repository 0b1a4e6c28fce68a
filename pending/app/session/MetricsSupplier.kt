package app.session

import sdk.OcclusionSdk

object MetricsSupplier : () -> Any? {
    /**
     * Reads the SDK holder on each call rather than capturing it once.
     */
    override fun invoke(): Any? = OcclusionSdk.SdkHolder.get()
}
