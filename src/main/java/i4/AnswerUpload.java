/*
 * Stores tutor conversation lines by conversation (category) in AppDB's answer_upload table, in
 * insertion order. Role and text are kept in the question and answer columns. sync reads a
 * conversation, sends it as the "answers" event with the category as "key", then deletes it
 * locally. All callbacks run synchronously.
 */
package i4;

import android.content.ContentValues;
import android.database.Cursor;

import com.testdriller.db.AppDB;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.analytics.Analytics;

/** A stored line of a tutor conversation, in AppDB's answer_upload table. */
public class AnswerUpload {
    /** The conversation it belongs to. */
    public String category;
    /** The list the conversation was opened from. */
    public String label;
    /** Who wrote the line ("user" or "assistant"), and its text: the table's question and answer columns. */
    public String role, text;
    /** Seconds since the epoch. */
    public long timestamp;

    public interface UploadFetchCallback {
        void onFetch(List<AnswerUpload> data);
    }

    public static void saveAll(List<AnswerUpload> uploads, Runnable callback) {
        for (AnswerUpload upload : uploads) {
            ContentValues values = new ContentValues();
            values.put("category", upload.category);
            values.put("label", upload.label);
            values.put("question", upload.role);
            values.put("answer", upload.text);
            values.put("timestamp", upload.timestamp);
            // A plain insert, so identical lines are kept as separate rows. The callback runs
            // once, after every line is written.
            AppDB.getInstance().getWritableDatabase().insert("answer_upload", null, values);
        }
        if (callback != null) callback.run();
    }

    /** The lines of the conversation in the order they were stored. */
    public static void fetchAll(String category, UploadFetchCallback callback) {
        List<AnswerUpload> uploads = new ArrayList<>();
        try (Cursor cursor = AppDB.getInstance().getReadableDatabase().query("answer_upload",
                new String[]{"category", "label", "question", "answer", "timestamp"}, "category = ?", new String[]{category}, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                AnswerUpload upload = new AnswerUpload();
                upload.category = cursor.getString(0);
                upload.label = cursor.getString(1);
                upload.role = cursor.getString(2);
                upload.text = cursor.getString(3);
                upload.timestamp = cursor.getLong(4);
                uploads.add(upload);
            }
        }
        callback.onFetch(uploads);
    }

    /**
     * Sends the conversation's lines to the backend (POST answers), then removes them here: a
     * classroom chat is synced on its Clear.
     */
    public static void sync(String category, Runnable callback) {
        fetchAll(category, uploads -> {
            List<Map<String, Object>> answers = new ArrayList<>();
            for (AnswerUpload upload : uploads)
                answers.add(Map.of("item", upload.label, "role", upload.role, "text", upload.text, "timestamp", upload.timestamp));
            Analytics.send("answers", Map.of("key", category, "answers", answers));
            // Deletion follows the send, so the local lines are gone once the callback runs.
            clearAll(category, callback);
        });
    }

    public static void clearAll(String category, Runnable callback) {
        // Deletes every stored line of the conversation; other categories are untouched.
        AppDB.getInstance().getWritableDatabase().delete("answer_upload", "category = ?", new String[]{category});
        if (callback != null) callback.run();
    }
}
