package app.session

/** Walks a view hierarchy for the mask detector and composer. */
class ViewHierarchyWalker
