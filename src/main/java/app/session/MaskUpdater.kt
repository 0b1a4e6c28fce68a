package app.session

/** Updates the shared masking state. */
class MaskUpdater(private val stateHolder: MaskStateHolder)
