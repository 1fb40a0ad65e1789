package b5;

/** Receives the backend's answer to a call, on the main thread. */
public interface ChatCallback {
    void onResponse(ApiResponse response);
}
