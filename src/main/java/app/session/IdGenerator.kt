package app.session

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide sequence that numbers recorded gestures.
 */
internal object IdGenerator {
    val sequence = AtomicLong(0)
}
