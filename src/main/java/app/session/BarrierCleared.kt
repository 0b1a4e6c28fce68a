package app.session

/** Stop barrier result: the stopped session reached Stopped or Idle. */
internal object BarrierCleared {
    override fun toString(): String = "Cleared"
}
