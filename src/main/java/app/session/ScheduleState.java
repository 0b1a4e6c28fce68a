/*
 * Seven scheduling states, declared from waiting for data through completion or failure.
 */
package app.session;

public enum ScheduleState {
    WAITING_FOR_DATA,
    WAITING_FOR_VIDEO,
    READY,
    SCHEDULED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;

    ScheduleState() {
    }
}
