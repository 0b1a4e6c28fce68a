/*
 * Callback with a single method that receives a String, so a lambda can implement it.
 */
package app.session;

public interface StringCallback {
    void onValue(String value);
}
