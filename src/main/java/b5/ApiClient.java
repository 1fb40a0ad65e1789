/*
 * Wraps each backend action as a POST of a JSON body to the backend URL plus an endpoint name.
 * post opens an HttpURLConnection on a new thread, writes the body with Gson, parses the reply as
 * a map into ApiResponse, and posts the callback to the main looper. Any exception, including the
 * IOException that getInputStream throws for an error status, becomes a failed response with a
 * fixed message. A request that gets started therefore always ends in exactly one callback.
 */
package b5;

import android.os.Handler;
import android.os.Looper;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.AppController;
import com.google.gson.Gson;
import com.testdriller.db.AppSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.tutor.LectureSettings;

/**
 * The tutor's calls to the maker's backend at R.string.backend_url: each posts JSON in the
 * background and hands the answer to the callback on the main thread.
 */
public class ApiClient {
    private static final Gson gson = new Gson();

    /** The conversation's messages (role and content) go with the account's model and key. */
    public void chat(List<Map<String, String>> messages, float temperature, ApiCallback callback) {
        // A LectureSettings is created on each call, and its model, authKey and apiKey go into the
        // body. apiKey is sent under the name "email".
        LectureSettings account = new LectureSettings();
        Map<String, Object> body = new HashMap<>();
        body.put("messages", messages);
        body.put("temperature", temperature);
        body.put("model", account.model);
        body.put("auth_key", account.authKey);
        body.put("email", account.apiKey);
        post("chat", body, callback);
    }

    /** Asks for a code sent to the email address last given for verification. */
    public void requestVerificationCode(ApiCallback callback) {
        // Map.of rejects null values, so a null session email makes this throw on the calling
        // thread before any request starts.
        post("verify", Map.of("email", AppSession.getInstance().email), callback);
    }

    /** Hands the code the user was sent to the backend, which answers with the account's key if it is right. */
    public void confirmVerificationCode(String code, ApiCallback callback) {
        post("confirm", Map.of("email", AppSession.getInstance().email, "code", code), callback);
    }

    public void resetAccount(String authKey, ApiCallback callback) {
        post("reset", Map.of("auth_key", authKey), callback);
    }

    public void refreshBalance(String authKey, ApiCallback callback) {
        post("balance", Map.of("auth_key", authKey), callback);
    }

    /** Asks for the page where the tokens are paid for. */
    public void purchase(int tokens, String authKey, ApiCallback callback) {
        post("purchase", Map.of("tokens", tokens, "auth_key", authKey), callback);
    }

    private void post(String endpoint, Object body, ApiCallback callback) {
        // The URL is a plain concatenation, so backend_url must end with the separator the
        // endpoint names need.
        String url = AppController.getInstance().getString(R.string.backend_url) + endpoint;
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ApiResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    // The body is written as UTF-8 bytes. Closing the stream ends the request body
                    // before the reply is read.
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = connection.getInputStream()) {
                    // Gson parses JSON numbers in a raw Map as Double, so callers reading numeric
                    // fields get Double values.
                    response = new ApiResponse(gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class));
                }
            } catch (Exception e) {
                response = new ApiResponse(Map.of("success", false, "message", "The tutor could not be reached. Check your connection and try again."));
            }
            // The response is copied into an effectively final local so that the lambda below can
            // capture it.
            ApiResponse answer = response;
            main.post(() -> callback.onResponse(answer));
        }).start();
    }
}
