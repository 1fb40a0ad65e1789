/*
 * Keeps the app's notifications in AppDB's notification table and publishes the unread count as
 * LiveData. log inserts a row with read = 0, refreshes the count and posts the same data to the
 * backend. unreadCount re-reads the count on the main thread. readAll returns every row and then
 * sets every row to read, which drops the count to zero. Network calls run on a fresh thread each
 * time, and the table and the LiveData are the only shared state.
 */
package app.analytics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.gallatec.distinctionpro.jamb.R;
import com.gallatec.testdriller.AppController;
import com.google.gson.Gson;
import com.testdriller.db.AppDB;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's notifications: each one handed in is stored unread in AppDB's notification table
 * and sent to the maker's backend. The home's badge counts the unread ones, and the notification
 * screen reads them all.
 */
public class Analytics {
    /**
     * The one LiveData every observer shares. The count is set with setValue from unreadCount and
     * with postValue from log and readAll, so those two can be called from any thread.
     */
    private static final MutableLiveData<Integer> unread = new MutableLiveData<>();

    private static SQLiteDatabase db() {
        return AppDB.getInstance().getWritableDatabase();
    }

    private static int countUnread() {
        // Counts the rows whose read column is 0. Each call opens the writable database through
        // the AppDB singleton.
        return (int) DatabaseUtils.queryNumEntries(db(), "notification", "read = 0");
    }

    /**
     * Stores the notification as unread, updates the unread count and sends it to the backend.
     * params may be null.
     */
    public static void log(String title, String message, String eventType, Map<String, String> params) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("message", message);
        values.put("type", eventType);
        values.put("read", 0);
        db().insert("notification", null, values);
        // postValue hands the new count to observers on the main thread later, so log can run off
        // the main thread.
        unread.postValue(countUnread());
        Map<String, Object> notification = new HashMap<>();
        notification.put("title", title);
        notification.put("message", message);
        notification.put("type", eventType);
        // params goes into the body as given, so a null map is passed to Gson as a null value.
        notification.put("params", params);
        send("notification", notification);
    }

    /**
     * Posts the body as JSON to the endpoint of the maker's backend (R.string.backend_url) in the
     * background; a failure is ignored.
     */
    public static void send(String endpoint, Object body) {
        // The body is serialized on the caller's thread before the worker starts, so later changes
        // to the body are not sent.
        final String json = new Gson().toJson(body);
        // The endpoint is appended straight after the base URL string, for example "notification"
        // or "install".
        final String url = AppController.getInstance().getString(R.string.backend_url) + endpoint;
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code makes the request complete. The response body is never
                // read.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * The unread count, refreshed from the table. Called on the main thread.
     */
    public static LiveData<Integer> unreadCount() {
        // setValue only works on the main thread. That is why the count is re-read from the table
        // here rather than trusting the last posted value.
        unread.setValue(countUnread());
        return unread;
    }

    /**
     * Every stored notification, newest first, as its title and message on two lines. All of them
     * are marked read.
     */
    public static List<String> readAll() {
        List<String> list = new ArrayList<>();
        // rowid grows as rows are inserted, so descending rowid puts later inserts first. The
        // cursor is closed by try-with-resources.
        try (Cursor cursor = db().rawQuery("SELECT title, message FROM notification ORDER BY rowid DESC", null)) {
            while (cursor.moveToNext()) list.add(cursor.getString(0) + "\n" + cursor.getString(1));
        }
        // Every row is marked read, including rows inserted after the query above ran.
        db().execSQL("UPDATE notification SET read = 1");
        unread.postValue(0);
        return list;
    }
}
