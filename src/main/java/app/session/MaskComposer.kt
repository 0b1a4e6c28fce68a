package app.session

/** Composes masks from the walked hierarchy, the renderer and view bounds. */
class MaskComposer(
    private val walker: ViewHierarchyWalker,
    private val renderer: RendererAdapter,
    private val calculator: ViewBoundsCalculator,
)
