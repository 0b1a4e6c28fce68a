package app.session

/** Finds the views to mask, walking the hierarchy and measuring bounds. */
class MaskDetector(
    private val walker: ViewHierarchyWalker,
    private val calculator: ViewBoundsCalculator,
)
