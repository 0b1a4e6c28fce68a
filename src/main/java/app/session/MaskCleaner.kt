package app.session

/** Clears masking state at the end of the pipeline. */
class MaskCleaner
