/*
 * Maps one long timestamp value to another.
 */
package app.session;

public interface LongMapper {
    long mapTime(long timestamp);
}
