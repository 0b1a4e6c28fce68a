/*
 * Returned by CaptureReporter.startTimer. stop ends the timing and returns a long.
 */
package app.capture;

public interface Stopwatch {
    long stop();
}
