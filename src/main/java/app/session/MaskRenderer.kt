package app.session

/** Renders masks through the masking engine; shared by the composer adapter and the pipeline. */
class MaskRenderer(private val engine: MaskingEngine)
