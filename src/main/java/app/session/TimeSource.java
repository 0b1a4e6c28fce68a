/*
 * Interface with one method returning a time as a millisecond long.
 */
package app.session;

public interface TimeSource {

    long getTimeMillis();
}
