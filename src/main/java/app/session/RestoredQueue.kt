package app.session

/**
 * Tags queued during a rejected session start, with the epoch and generation they are replayed
 * under.
 */
internal data class RestoredQueue(val epoch: Long, val generation: Long, val tags: List<BufferedActivityTag>)
