package app.privacy

/**
 * Handed to SensitiveViewOcclusion for checks on the view hierarchy.
 */
interface ViewHierarchyChecker
