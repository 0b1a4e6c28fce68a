package app.session

import th.p

class ScreenFlushLambda(private val owner: LoadRunner) {
    /**
     * Builds the predicate with null and returns whatever p gives back.
     */
    suspend operator fun invoke(): Any? =
        owner.lifecycleManager.state.p(NotCuEventPredicate(null))
}
