package app.session

/** The frame source a recording reads from, and where frames go back once encoded. */
interface SessionHandle {
    val state: FramePacket?

    fun reset()

    fun recycle(frame: FramePacket)

    suspend fun awaitUpdate(): FramePacket?
}
