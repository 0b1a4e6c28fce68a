/*
 * Wraps a PipelineContextSwapper and reads its current PipelineContext on each get call, so each
 * call sees whatever the swapper holds at that moment.
 */
package app.session;

public final class SessionTimelineHolder {
    public final PipelineContextSwapper ref;

    public SessionTimelineHolder(PipelineContextSwapper pipelineContextSwapper) {
        this.ref = pipelineContextSwapper;
    }

    public final PipelineContext get() {
        return (PipelineContext) this.ref.current.get();
    }
}
