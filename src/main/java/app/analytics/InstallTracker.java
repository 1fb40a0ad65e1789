package app.analytics;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.AppController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.numeric.AppConfig;

/** Reports a new install to the maker's backend (R.string.backend_url). */
public class InstallTracker {

    /** Sends the device params in the background; a failure is ignored. */
    public static void track() {
        final String body = AppConfig.gson.toJson(AppConfig.getDeviceParams());
        final String url = AppController.getInstance().getString(R.string.backend_url) + "install";
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }).start();
    }
}
