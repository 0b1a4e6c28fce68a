package app.session

/** The container's masking engine: detector, cache and config in one place. */
class MaskingEngine(
    private val detector: MaskDetector,
    private val cache: MaskCache,
    private val config: MaskConfig,
)
