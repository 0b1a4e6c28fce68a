package app.session

/** The masking configuration the container loads once (its maskConfig) and hands to the cache and the engine. */
class MaskConfig
