package app.session

/** Computes view bounds for the mask detector and composer. */
class ViewBoundsCalculator
