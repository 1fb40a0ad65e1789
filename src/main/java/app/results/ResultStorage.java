/*
 * Saves and reads ResultEntry rows in the result table of AppDB's database. put serializes the
 * value to JSON with Gson, and get parses it back into a Map, so values come back as plain maps.
 */
package app.results;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.testdriller.db.AppDB;

import java.util.Map;

/** Test results by key in AppDB's result table, each value stored as JSON. */
public class ResultStorage {

    public void put(ResultEntry entry) {
        ContentValues values = new ContentValues();
        values.put("key", entry.key);
        values.put("value", new Gson().toJson(entry.value));
        values.put("kind", entry.kind);
        // With CONFLICT_REPLACE, a row that breaks a uniqueness constraint of the table is
        // replaced instead of the insert failing.
        AppDB.getInstance().getWritableDatabase().insertWithOnConflict("result", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean contains(String key) {
        // This runs the full query and JSON parse just to test whether a row exists.
        return get(key) != null;
    }

    /** The entry stored under the key, or null. */
    public ResultEntry get(String key) {
        try (Cursor cursor = AppDB.getInstance().getReadableDatabase().rawQuery("SELECT value, kind FROM result WHERE key = ?", new String[]{key})) {
            // Only the first matching row is read, and the try block closes the cursor on every
            // path.
            if (!cursor.moveToNext()) return null;
            return new ResultEntry(key, new Gson().fromJson(cursor.getString(0), Map.class), cursor.getInt(1));
        }
    }
}
