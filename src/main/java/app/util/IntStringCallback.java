/*
 * Callback that receives an integer id together with a version string.
 */
package app.util;

public interface IntStringCallback {
    void onResult(int id, String version);
}
