package app.session

/** The container's masking pipeline: state, updater, composer, renderer and cleaner. */
class MaskingPipeline(
    private val stateHolder: MaskStateHolder,
    private val updater: MaskUpdater,
    private val composer: MaskComposer,
    private val renderer: MaskRenderer,
    private val cleaner: MaskCleaner,
)
