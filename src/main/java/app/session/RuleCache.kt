package app.session

import occlusion2.OcclusionStore

/** The occlusion rules of the verified settings, over the screenshot module's occlusion store (built once, kept on the container). */
internal class RuleCache(val store: OcclusionStore)
