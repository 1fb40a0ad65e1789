/*
 * A read-only view over one parsed JSON map.
 */
package b5;

import java.util.Map;

/** The backend's JSON answer: success, a message for the user, and its data. */
public class ApiResponse {
    private final Map<String, Object> body;

    public ApiResponse(Map<String, Object> body) {
        this.body = body;
    }

    public boolean has(String key) {
        // This is false both for a missing key and for a key mapped to null.
        return body.get(key) != null;
    }

    public Object get(String key) {
        return body.get(key);
    }

    public boolean isSuccess() {
        // Only a Boolean true counts. A missing field, the string "true" or any other value gives
        // false.
        return Boolean.TRUE.equals(body.get("success"));
    }

    /** The message the backend gives with its answer, whether it succeeded or not. */
    public String message() {
        // A missing message gives the string "null", not a null reference.
        return String.valueOf(body.get("message"));
    }
}
