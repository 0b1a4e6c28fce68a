package app.session

/** Masking state shared by the updater and the pipeline. */
class MaskStateHolder
