/*
 * A single-method callback. ApiClient delivers every response through it, failures included.
 */
package b5;

/** Receives the backend's answer to a call, on the main thread. */
public interface ApiCallback {
    void onResponse(ApiResponse response);
}
