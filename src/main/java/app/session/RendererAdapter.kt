package app.session

/** Hands the composer the shared mask renderer. */
class RendererAdapter(private val renderer: MaskRenderer)
