/*
 * Callback that runs the task at an index inside a queue segment.
 */
package coroutines;

import coroutineinternals.QueueSegment;

public interface TaskRunner {
    void runTask(QueueSegment segment, int index);
}
